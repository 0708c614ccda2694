/*
 * Bytes read so far for the image at 1-based position of all, against allProgress as its content
 * length.
 */
package cn.aldenex.imageloader.listener;

/**
 * 进度监听
 * 
 */
public interface OnProgressUpdateListener {
	public void onProgressUpdate(int position, int all, long curProgress,
			long allProgress);
}
