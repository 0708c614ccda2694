/*
 * Base Activity that prepares the shared Universal Image Loader singleton and display options in
 * onCreate, and offers helpers for toasts, navigation, full screen, scaling and JPEG encoding.
 * Several public instance methods delegate to package-private static versions that take the
 * Activity or Bitmap explicitly, so the same logic is reachable without an instance. Subclasses
 * must call super.onCreate before using imageLoader or dspoptions, and must call setFullNoTittle
 * before setContentView.
 */
package com.dorlevio.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;

/**
 * 所有普通界面的基类：网络工具、图片加载器、提示和跳转等公共方法。
 * imageLoader 和 dspoptions 在 onCreate 里就已准备好，没调用 initLoader() 的界面也能直接用。
 */
public class BaseActivity extends Activity {
	/**
	 * Each activity gets its own helper, which holds nothing but static constants.
	 */
	protected HttpClientHelper helper = new HttpClientHelper();// 网络工具类
	protected ImageLoader imageLoader;// 图片加载器
	protected DisplayImageOptions dspoptions;// 图片显示配置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLoader();
	}

	/** 初始化图片加载器和显示配置 */
	public void initLoader() {
		imageLoader = getLoader(this);
		dspoptions = getDisplayOptions();
	}

	/** 全局只初始化一次 ImageLoaderConfiguration */
	static ImageLoader getLoader(Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		// The configuration is built only once per process and later calls reuse it. Using the
		// application context keeps the singleton from holding on to this activity.
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return loader;
	}

	/** 内存和磁盘都缓存，按图片的 EXIF 方向显示，RGB_565 省内存 */
	static DisplayImageOptions getDisplayOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/** 显示一个短提示，子线程里调用也会切回主线程 */
	public void showToast(final String text) {
		showToast(this, text);
	}

	static void showToast(final Activity activity, final String text) {
		// On the main thread the toast shows at once; from any other thread it is posted through
		// runOnUiThread, so worker threads can call the same method.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** 打开一个界面 */
	public void openActivity(Class<?> pClass) {
		openActivity(pClass, null);
	}

	/** 打开一个界面，并带上参数 */
	public void openActivity(Class<?> pClass, Bundle pBundle) {
		openActivity(this, pClass, pBundle);
	}

	static void openActivity(Activity activity, Class<?> pClass, Bundle pBundle) {
		Intent intent = new Intent(activity, pClass);
		// A null bundle simply opens the screen without extras.
		if (pBundle != null) {
			intent.putExtras(pBundle);
		}
		activity.startActivity(intent);
	}

	/** 全屏、无标题栏，须在 setContentView 之前调用 */
	public void setFullNoTittle(Activity activity) {
		// requestWindowFeature throws once content has been added, which is why this must run
		// before setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/** 把图片缩放到指定的宽高 */
	public Bitmap zoomImage(Bitmap bgimage, double newWidth, double newHeight) {
		return scale(bgimage, newWidth, newHeight);
	}

	static Bitmap scale(Bitmap bgimage, double newWidth, double newHeight) {
		// Sizes are rounded and clamped to at least 1 because createScaledBitmap rejects zero. For
		// example, 0.4 by 99.6 becomes 1 by 100.
		int w = (int) Math.max(1, Math.round(newWidth));
		int h = (int) Math.max(1, Math.round(newHeight));
		return Bitmap.createScaledBitmap(bgimage, w, h, true);
	}

	/** 图片转成 JPEG 字节（用于上传） */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		return toBytes(bm);
	}

	static byte[] toBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 100 keeps the highest JPEG quality, and the whole encoded image is held in
		// memory as one byte array.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}
}
