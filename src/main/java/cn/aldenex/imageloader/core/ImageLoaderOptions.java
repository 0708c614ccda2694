/*
 * Holds the settings a load reads: bitmap config, replace flag, cache directory type, display
 * shape and screen metrics. Values are set through Builder, whose setters reject null for config,
 * file type and metrics and turn a null display into a plain BitmapDisplay. Any setter left
 * uncalled leaves its field null (or false for isReplace), and the loader only reports that as a
 * failure when a task runs. Only the metrics can be changed after build.
 */
package cn.aldenex.imageloader.core;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import cn.aldenex.imageloader.bitmap.BitmapDisplay;

/**
 * 图片加载配置
 * 
 */
public class ImageLoaderOptions {
	private Bitmap.Config bitmConfig;
	/**
	 * When true, an existing cached file is deleted and downloaded again.
	 */
	private boolean isReplace;
	private FileType fileType;
	private BitmapDisplay bitmapDisplay;
	private DisplayMetrics metrics;

	private ImageLoaderOptions(Builder builder) {
		this.bitmapDisplay = builder.bitmapDisplay;
		this.bitmConfig = builder.bitmConfig;
		this.isReplace = builder.isReplace;
		this.fileType = builder.fileType;
		this.metrics = builder.metrics;
	}

	public Bitmap.Config getBitmConfig() {
		return bitmConfig;
	}

	public boolean isReplace() {
		return isReplace;
	}

	public FileType getFileType() {
		return fileType;
	}

	public BitmapDisplay getBitmapDisplay() {
		return bitmapDisplay;
	}

	public DisplayMetrics getMetrics() {
		return metrics;
	}

	/**
	 * 设置屏幕参数，用于压缩图片
	 * 
	 * @param metrics
	 */
	public void setMetrics(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	/**
	 * Picks the cache directory; cleanCache always clears interim but clears secular only when the
	 * size condition holds.
	 */
	public static enum FileType {
		interim, secular
	}

	public static class Builder {
		private Bitmap.Config bitmConfig;
		private boolean isReplace;
		private FileType fileType;
		private BitmapDisplay bitmapDisplay;
		private DisplayMetrics metrics;

		/**
		 * Copies the builder's fields as they stand, without checking for missing ones.
		 */
		public ImageLoaderOptions build() {
			return new ImageLoaderOptions(this);
		}

		public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
			if (bitmapConfig == null)
				throw new IllegalArgumentException("Bitmap.Config不能设置为空！");
			this.bitmConfig = bitmapConfig;
			return this;
		}

		public Builder setIsReplace(boolean isReplace) {
			this.isReplace = isReplace;
			return this;
		}

		public Builder setFileType(FileType fileType) {
			if (fileType == null)
				throw new IllegalArgumentException("FileType不能设置为空！");
			this.fileType = fileType;
			return this;
		}

		/**
		 * Unlike the other setters, null is not rejected here; it selects the plain display.
		 */
		public Builder setBitmapDisplay(BitmapDisplay bitmapDisplay) {
			if (bitmapDisplay == null)
				bitmapDisplay = new BitmapDisplay();
			this.bitmapDisplay = bitmapDisplay;
			return this;
		}

		public Builder displayMetrics(DisplayMetrics metrics) {
			if (metrics == null)
				throw new IllegalArgumentException("DisplayMetrics不能为空！");
			this.metrics = metrics;
			return this;
		}
	}
}
