/*
 * Downloads images over HTTP GET into cache directories on external storage and hands them back as
 * bitmaps through listener callbacks. getInstance returns one shared loader and, whenever an SD
 * card path is available, makes sure both cache directories exist. A single download is handed to
 * ImageAsynLoader. A batch starts one ImagesAsynLoader per URL: each task writes its file under a
 * name hashed from the URL and reports byte progress, and the task whose position equals the batch
 * size decodes all collected paths and shapes them as the options ask. cleanCache removes the
 * interim directory, and removes the secular one only under a size condition.
 */
package cn.aldenex.imageloader.core;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import cn.aldenex.imageloader.asyn.ImageAsynLoader;
import cn.aldenex.imageloader.bitmap.BitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundBitmapDisplay;
import cn.aldenex.imageloader.bitmap.RoundCornerBitmapDisplay;
import cn.aldenex.imageloader.listener.ImagesLoadListener;
import cn.aldenex.imageloader.listener.OnProgressUpdateListener;
import cn.aldenex.imageloader.listener.OneImageLoadListener;
import cn.aldenex.imageloader.utils.BitmapUtils;
import cn.aldenex.imageloader.utils.Consts;
import cn.aldenex.imageloader.utils.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片加载器
 * 
 */
public class ImageLoader {
	private static ImageLoader imageLoader;

	private ImageLoader() {

	}

	/**
	 * The instance is created lazily, but the directory check runs on every call, so directories
	 * removed by cleanCache come back on the next getInstance.
	 */
	public static ImageLoader getInstance() {
		if (null == imageLoader) {
			imageLoader = new ImageLoader();
		}
		String sdPath = FileUtils.getSDCardPath();
		if (sdPath != null && sdPath.trim().length() != 0) {
			File iFile = new File(sdPath + Consts.INTERIM_PATH);
			if (!iFile.exists()) {
				iFile.mkdirs();
			}
			File nFile = new File(sdPath + Consts.SECULAR_PATH);
			if (!nFile.exists()) {
				nFile.mkdirs();
			}
		}

		return imageLoader;
	}

	/**
	 * 下载单张图片
	 * 
	 * @param url
	 *            图片链接
	 * @param options
	 *            图片参配置
	 * @param loadListener
	 *            下载监听器
	 * @param progressUpdateListener
	 *            进度监听器
	 */
	public void loadImageAsyn(String url, ImageLoaderOptions options,
			OneImageLoadListener loadListener,
			OnProgressUpdateListener progressUpdateListener) {
		ImageAsynLoader ial = new ImageAsynLoader(options, loadListener,
				progressUpdateListener);
		ial.execute(url);
	}

	/**
	 * 下载多张图片
	 * 
	 * @param urls
	 *            图片链接集合
	 * @param options
	 *            图片参配置
	 * @param loadListener
	 *            下载监听器
	 * @param progressUpdateListener
	 *            进度监听器
	 */
	public void loadImagesAsyn(List<String> urls, ImageLoaderOptions options,
			ImagesLoadListener loadListener,
			OnProgressUpdateListener progressUpdateListener) {
		// A null options returns before any task starts, so no listener is called at all.
		if (null == options) {
			Log.e("ImageLoader", "ImageLoaderOptions不能为空！");
			return;
		}
		// Each URL gets its own task with a 1-based position, so the task for the last URL carries
		// position == urls.size(); the batch's tasks share one path list.
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < urls.size(); i++) {
			ImagesAsynLoader ial = new ImagesAsynLoader(i + 1, urls.size(), paths,
					options, loadListener, progressUpdateListener);
			ial.execute(urls.get(i));
		}
	}

	/**
	 * 异步加多张图片
	 * 
	 */
	public class ImagesAsynLoader extends AsyncTask<String, Long, Integer> {
		/**
		 * Batch size; position is this task's 1-based index within it.
		 */
		private int all;
		private int position;
		private ImageLoaderOptions options;
		private ImagesLoadListener loadListener;
		private OnProgressUpdateListener progressUpdateListener;
		/**
		 * Content length from the connection, which HttpURLConnection gives as -1 when the server
		 * does not send one.
		 */
		private long allProgress;
		/**
		 * Filled only by the task that answers the batch.
		 */
		private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		private List<String> paths;

		public ImagesAsynLoader(int position, int all, List<String> paths,
				ImageLoaderOptions options, ImagesLoadListener loadListener,
				OnProgressUpdateListener progressUpdateListener) {
			this.position = position;
			this.all = all;
			this.paths = paths;
			this.options = options;
			this.loadListener = loadListener;
			this.progressUpdateListener = progressUpdateListener;
		}

		@Override
		protected Integer doInBackground(String... params) {
			long curPosition = 0l;
			File file = null;
			try {
				String filePath = null;
				// This exception is caught below and only logged: no file is written, and the
				// position is still returned.
				if (null == options.getFileType()) {
					throw new NullPointerException("FileType 不能为空！");
				}
				if (options.getFileType().equals(ImageLoaderOptions.FileType.interim)) {
					filePath = FileUtils.getSDCardPath() + Consts.INTERIM_PATH;
				} else if (options.getFileType().equals(ImageLoaderOptions.FileType.secular)) {
					filePath = FileUtils.getSDCardPath() + Consts.SECULAR_PATH;
				}
				// The same URL always maps to the same file in the chosen directory, which is what
				// lets an existing file act as a cache hit.
				file = new File(filePath, FileUtils.getHashName(params[0]) + ".jpg");
				String path = file.getAbsolutePath();
				// The path is recorded before the existence check, so cached files are decoded
				// with the batch too.
				paths.add(path);
				// An existing file is kept unless isReplace is set; returning early skips the
				// download and any progress reports.
				if (file.exists()) {
					if (options.isReplace()) {
						file.delete();
					} else {
						return position;
					}
				}
				file.createNewFile();
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				allProgress = conn.getContentLength();
				BufferedInputStream bis = new BufferedInputStream(
						conn.getInputStream());
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.seek(0);
				byte[] b = new byte[1024];
				int len = 0;
				while ((len = bis.read(b, 0, b.length)) != -1) {
					raf.write(b, 0, len);
					curPosition += len;
					// Progress is cumulative: for a 3000-byte image whose reads fill the buffer,
					// the values published are 1024, 2048 and 3000.
					publishProgress(curPosition);
				}
				raf.close();
				bis.close();
				conn.disconnect();
			} catch (IOException e) {
				Log.e("ImageLoader", e.toString());
				// A failed download is not kept as cached; decoding its path then fails the batch.
				file.delete();
			} catch (NullPointerException e) {
				Log.e("ImageLoader", e.toString());
			}
			return position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs once per task, so a batch of three URLs calls onImageLoadStart three
			// times.
			if (loadListener != null) {
				loadListener.onImageLoadStart();
			}
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			if (progressUpdateListener != null) {
				// The second of three images reports position 2 and all 3, together with its bytes
				// so far and its content length.
				progressUpdateListener.onProgressUpdate(position, all,
						values[0], allProgress);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			List<Bitmap> temps = new ArrayList<Bitmap>();
			// Only the task whose position equals the batch size decodes and delivers bitmaps,
			// using every path its batch collected.
			if (result == all) {
				try {
					// Any of these checks sends its message to onImageLoadFailed instead of
					// delivering bitmaps.
					if (null == options.getBitmConfig()) {
						throw new NullPointerException("Bitmap.Config不能为空！");
					}
					if (null == options.getMetrics()) {
						throw new NullPointerException("DisplayMetrics不能为空！");
					}
					if (null == options.getFileType()) {
						throw new NullPointerException("FileType 不能为空！");
					}
					bitmaps.clear();
					for (String pic : paths) {
						temps.add(BitmapUtils.getCompressImage(pic,
								options.getBitmConfig(), options.getMetrics()));
					}
					if (null == options.getBitmapDisplay()) {
						throw new NullPointerException("BitmapDisplay不能为空！");
					}
					// Display types are checked in this order; a display that matches none of the
					// three delivers nothing to the listener.
					if (options.getBitmapDisplay() instanceof RoundBitmapDisplay) {
						for (Bitmap tBmp : temps) {
							bitmaps.add(BitmapUtils.toRoundBitmap(tBmp));
						}
						if (loadListener != null) {
							loadListener.onImageLoadSuccessed(bitmaps);
						}
					} else if (options.getBitmapDisplay() instanceof RoundCornerBitmapDisplay) {
						for (Bitmap tBmp : temps) {
							bitmaps.add(BitmapUtils
									.toRoundCorner(tBmp, options
											.getBitmapDisplay().getPx()));
						}
						if (loadListener != null) {
							loadListener.onImageLoadSuccessed(bitmaps);
						}
					} else if (options.getBitmapDisplay() instanceof BitmapDisplay) {
						bitmaps.addAll(temps);
						if (loadListener != null) {
							loadListener.onImageLoadSuccessed(bitmaps);
						}
					}
				} catch (NullPointerException e) {
					if (loadListener != null) {
						loadListener.onImageLoadFailed(e.toString());
					}
				} finally {
					// The batch's path list is emptied once the batch is answered, even after a
					// failure.
					paths.clear();
					temps.clear();
				}
			}
		}
	}

	/**
	 * 清除缓存
	 */
	public void cleanCache() {
		// The interim directory is removed whenever it exists.
		File interim = new File(FileUtils.getSDCardPath() + Consts.INTERIM_PATH);
		if (interim.exists()) {
			FileUtils.deleteFile(interim);
		}
		long sdcard = FileUtils.getSdcardAvaliableSize();
		File secular = new File(FileUtils.getSDCardPath() + Consts.SECULAR_PATH);
		// The secular directory is cleared when free SD space is below, or the directory is larger
		// than, 100 * 1024 * 1024 = 104857600.
		if (sdcard < 100 * 1024 * 1024
				|| FileUtils.getDirectorFileSize(secular) > 100 * 1024 * 1024) {
			if (secular.exists()) {
				FileUtils.deleteFile(secular);
			}
		}
	}
}
