/*
 * Single-image callbacks: a start signal, the one bitmap on success, or a reason text on failure.
 */
package cn.aldenex.imageloader.listener;

import android.graphics.Bitmap;

/**
 * 单张图片下载监听
 * 
 */
public interface OneImageLoadListener {
	public void onImageLoadStart();

	public void onImageLoadSuccessed(Bitmap bitmap);

	public void onImageLoadFailed(String reason);
}
