/*
 * GridView that always measures to the combined height of all its rows, so it never scrolls itself
 * and can sit inside a scrolling parent. The three constructors only pass their arguments through.
 */
package com.dorlevio.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不自己滚动的 GridView：测量时把所有行都算进高度，用在 ScrollView 或别的列表里面。
 */
public class NotScrollGridView extends GridView {

	public NotScrollGridView(Context context) {
		super(context);
	}

	public NotScrollGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NotScrollGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST 加上很大的高度，GridView 就会把全部行的高度加起来
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 fits in the 30 size bits of a MeasureSpec; the top two bits hold
		// the mode, and a larger size would spill into them.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
