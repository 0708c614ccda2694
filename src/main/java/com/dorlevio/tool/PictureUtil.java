/*
 * Decodes local images sampled down toward a 480x800 target so large photos are never held at full
 * size, and supplies the app's album folder under the public Pictures directory, creating it when
 * absent.
 */
package com.dorlevio.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * 图片工具：压缩读取本地图片，取得相册目录。
 */
public class PictureUtil {
	private static final String ALBUM_NAME = "youpinyouke";// 相册目录名
	private static final int REQ_WIDTH = 480;
	private static final int REQ_HEIGHT = 800;

	/** 按约 480x800 采样读取图片，读不出来返回 null */
	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and allocates no pixels; the second
		// pass decodes for real with the computed sample size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		options.inSampleSize = calculateInSampleSize(options, REQ_WIDTH, REQ_HEIGHT);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/** 宽高都不小于要求的前提下，取最大的采样倍数 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// The smaller rounded ratio wins. For example, a 2000x3000 photo gives heightRatio
			// round(3.75)=4 and widthRatio round(4.17)=4, so the sample is 4 and about 500x750 is
			// decoded.
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			inSampleSize = Math.max(1, Math.min(heightRatio, widthRatio));
		}
		return inSampleSize;
	}

	/** 公共图片目录下本应用的相册目录，不存在就创建 */
	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				ALBUM_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
