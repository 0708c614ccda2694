/*
 * A ListActivity base that takes its image loader and display options from BaseActivity's static
 * helpers in onCreate, and forwards toasts and screen launches to BaseActivity, so list screens
 * behave like the other screens.
 */
package com.dorlevio.tool;

import android.app.ListActivity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 列表界面（布局里有 @android:id/list）的基类：图片加载器、提示和跳转，与 BaseActivity 相同。
 */
public class newBaseListActivity extends ListActivity {
	protected ImageLoader imageLoader;// 图片加载器
	protected DisplayImageOptions dspoptions;// 图片显示配置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLoader();
	}

	/** 初始化图片加载器和显示配置 */
	public void initLoader() {
		imageLoader = BaseActivity.getLoader(this);
		dspoptions = BaseActivity.getDisplayOptions();
	}

	/** 显示一个短提示 */
	public void showToast(String text) {
		BaseActivity.showToast(this, text);
	}

	/** 打开一个界面 */
	public void openActivity(Class<?> pClass) {
		// Forwards with a null extras Bundle.
		openActivity(pClass, null);
	}

	/** 打开一个界面，并带上参数 */
	public void openActivity(Class<?> pClass, Bundle pBundle) {
		BaseActivity.openActivity(this, pClass, pBundle);
	}
}
