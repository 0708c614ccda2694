/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.Platform (a share service).
 * Plain stand-in: no client of the platform (Weibo, WeChat...) is installed or reachable here, so
 * share() reports an error (onError with a Throwable saying there is no client) to the listener the
 * platform was given, on the main thread; without a listener nothing happens. There is never an
 * account: authorize() has nothing to ask, and removeAccount() has nothing to drop.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

public class Platform {
	public static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	protected Platform(String name) {
		this.name = name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** No client, so there is no account to log in to; the share that follows reports the error. */
	public void authorize() {
	}

	/** No account is ever stored. */
	public void removeAccount() {
	}

	public void share(ShareParams params) {
		final PlatformActionListener l = listener;
		if (l == null) {
			return;
		}
		final Throwable error = new IllegalStateException("no " + name + " client: cannot share");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onError(Platform.this, ACTION_SHARE, error);
			}
		});
	}

	/** What to share; each platform's ShareParams extends this. */
	public static class ShareParams {
		private String text;
		private String imageUrl;

		public ShareParams() {
		}

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
