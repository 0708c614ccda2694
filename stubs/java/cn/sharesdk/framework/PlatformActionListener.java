/*
 * Stand-in for ShareSDK's cn.sharesdk.framework.PlatformActionListener (a share service).
 * Plain stand-in: there is no share client here, so a share ends in onError, on the main thread.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
