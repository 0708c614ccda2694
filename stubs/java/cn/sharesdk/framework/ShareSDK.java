/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (a share service).
 * Plain stand-in: initSDK has nothing to set up, getPlatform hands out one Platform per name
 * (SinaWeibo for SinaWeibo.NAME, a plain Platform for any other name such as "WechatMoments"), and
 * since no share client is there, every share reports an error to its listener.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;

import java.util.HashMap;

public final class ShareSDK {
	private static final HashMap<String, Platform> platforms = new HashMap<String, Platform>();

	private ShareSDK() {
	}

	public static void initSDK(Context ctx) {
	}

	public static synchronized Platform getPlatform(String name) {
		if (name == null) {
			return null;
		}
		Platform platform = platforms.get(name);
		if (platform == null) {
			platform = SinaWeibo.NAME.equals(name) ? new SinaWeibo() : new Platform(name);
			platforms.put(name, platform);
		}
		return platform;
	}
}
