/*
 * Finds image folders and loads thumbnails off the main thread. listImageFolders builds an ordered
 * map from folder path to image paths, querying MediaStore first and walking external storage only
 * when that yields nothing. imgExcute tags each ImageView with the path it wants and answers from
 * a process-wide LRU memory cache when it can. Otherwise it decodes on a shared three-thread pool,
 * caches the result and posts it to the main thread only if the view still wants that path.
 */
package com.tool.choosemorepic;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 选图工具：找出存储上有图片的文件夹；在后台线程读缩略图，读好后回到主线程交给 ImgCallBack。
 */
public class Util {
	private static final int THUMB_SIZE = 200;// 缩略图边长（像素）上限
	private static final int MAX_DEPTH = 6;// 遍历目录的最大深度
	/**
	 * Both the pool and the 4 MiB cache are static and shared by every Util. sizeOf counts bytes;
	 * for example, a 200x150 RGB_565 thumbnail counts as 400 bytes per row times 150 rows, or
	 * 60,000.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	private Context context;
	/**
	 * Bound to the main looper whatever thread builds this object, so callbacks always run on the
	 * UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public Util(Context context) {
		this.context = context;
	}

	/**
	 * 所有有图片的文件夹：文件夹路径 → 其中的图片路径。先查媒体库，查不到再遍历外部存储。
	 * 比较耗时，放在子线程里调用。
	 */
	public LinkedHashMap<String, ArrayList<String>> listImageFolders() {
		LinkedHashMap<String, ArrayList<String>> folders = new LinkedHashMap<String, ArrayList<String>>();
		queryMediaStore(folders);
		// The walk is only a fallback: a single media-store hit is enough to skip it.
		if (folders.isEmpty()) {
			walk(Environment.getExternalStorageDirectory(), folders, 0);
		}
		return folders;
	}

	private void queryMediaStore(LinkedHashMap<String, ArrayList<String>> folders) {
		Cursor cursor = null;
		try {
			// Rows come newest first, and the LinkedHashMap keeps folders in the order of their
			// first image, so the folder with the most recently modified image comes first.
			cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows whose file no longer exists on disk are skipped.
				if (path != null && new File(path).exists()) {
					add(folders, new File(path));
				}
			}
		} catch (Exception e) {
			// 没有媒体库（或没有权限）时改为遍历目录
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Depth starts at 0 for the storage root and a call at depth 7 returns at once, so directories
	 * up to six levels below the root are read. Unreadable directories (listFiles returns null)
	 * and names starting with a dot are skipped.
	 */
	private void walk(File dir, LinkedHashMap<String, ArrayList<String>> folders, int depth) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null || depth > MAX_DEPTH) {
			return;
		}
		// Sorting by path makes both folder order and image order within a folder follow file
		// names.
		Arrays.sort(files);// 按文件名排序
		for (File file : files) {
			if (file.getName().startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				walk(file, folders, depth + 1);
			} else if (isImage(file.getName())) {
				add(folders, file);
			}
		}
	}

	/**
	 * Groups files by parent path; a folder's list is created together with its first entry, so no
	 * folder maps to an empty list.
	 */
	private static void add(LinkedHashMap<String, ArrayList<String>> folders, File file) {
		String parent = file.getParent();
		ArrayList<String> list = folders.get(parent);
		if (list == null) {
			list = new ArrayList<String>();
			folders.put(parent, list);
		}
		list.add(file.getAbsolutePath());
	}

	/** 按扩展名判断是不是图片 */
	public static boolean isImage(String name) {
		// Lowercasing with a fixed locale keeps the suffix check independent of the device
		// language.
		String lower = name.toLowerCase(Locale.US);
		return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
				|| lower.endsWith(".bmp") || lower.endsWith(".gif") || lower.endsWith(".webp");
	}

	/**
	 * 在后台读 path 的缩略图，读好后在主线程调用 callBack.resultImgCall(imageView, bitmap)。
	 * imageView 的 tag 记着它现在要显示的路径，列表复用 view 后旧的结果不会再送回去。
	 */
	public void imgExcute(final ImageView imageView, final ImgCallBack callBack, final String path) {
		// The tag is set before any return, so a background result for a path this view asked for
		// earlier is dropped.
		imageView.setTag(path);
		Bitmap cached = CACHE.get(path);
		if (cached != null) {
			callBack.resultImgCall(imageView, cached);
			return;
		}
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decodeThumbnail(path);
				// A file that cannot be decoded produces no callback, and the view keeps what the
				// caller put in it.
				if (bitmap == null) {
					return;
				}
				CACHE.put(path, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another path since the request was
						// made.
						if (path.equals(imageView.getTag())) {
							callBack.resultImgCall(imageView, bitmap);
						}
					}
				});
			}
		});
	}

	/** 按 THUMB_SIZE 采样读取图片 */
	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while both halved sides stay at least 200. For example, 3000x2000
		// goes 1500x1000 to sample 2, 750x500 to 4, 375x250 to 8, then 187 fails, so about 375x250
		// is decoded. Unreadable bounds leave the sample at 1 and the decode returns null.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// 565 uses two bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, options);
	}
}
