/*
 * Batch callbacks: start once per URL task, all decoded bitmaps on success, exception text on
 * failure.
 */
package cn.aldenex.imageloader.listener;

import android.graphics.Bitmap;

import java.util.List;

/**
 * 多张图片下载监听
 * 
 */
public interface ImagesLoadListener {
	public void onImageLoadStart();

	public void onImageLoadSuccessed(List<Bitmap> bitmaps);

	public void onImageLoadFailed(String reason);
}
