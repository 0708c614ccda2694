/*
 * Image viewer that collects up to three URLs from extras keys "1", "2" and "3", skipping missing
 * ones, and shows them in a ViewPager. The adapter creates one ImageView per page on demand.
 * Images load through the imageLoader and dspoptions prepared in BaseActivity.onCreate, which is
 * why super.onCreate runs first.
 */
package com.dorlevio.tool;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看帖子的大图：Bundle 里 "1" 到 "3" 是图片地址，左右滑动翻页，点图片返回。
 */
public class ImageViewPager extends BaseActivity {
	private List<String> urls = new ArrayList<String>();
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing keys leave no gap, so keys 1 and 3 give two pages.
			for (int i = 1; i <= 3; i++) {
				String url = bundle.getString(String.valueOf(i));
				if (url != null) {
					urls.add(url);
				}
			}
		}
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ImagePagerAdapter());
	}

	/**
	 * This is an inner class because it reads urls, imageLoader and dspoptions and calls finish()
	 * on the activity.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page's key object is the ImageView itself, which instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageViewPager.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// The view has to be added to the container here, since ViewPager expects
			// instantiateItem to attach it.
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			imageLoader.displayImage(urls.get(position), imageView, dspoptions);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removed views are not kept for reuse; a new ImageView is built each time the page
			// comes back.
			container.removeView((View) object);
		}
	}
}
