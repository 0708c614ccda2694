/*
 * Stand-in for com.ant.liao.GifView, a GIF-playing view from a third-party library that is not served.
 * The app only declares a field of this type and never calls it, so this is a plain View with the
 * constructors that inflation from XML needs.
 */
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GifView extends View {

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
