/*
 * Wraps one DownloadManager request. The constructor stores the URL and the notification texts.
 * execute() enqueues the download into the public Downloads directory under the name from
 * fileName() and returns the id DownloadManager assigns, which identifies this download in later
 * queries.
 */
package com.dorlevio.tool;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 后台下载新版本安装包：交给系统的 DownloadManager，存到公共下载目录，通知栏显示进度。
 */
public class ApkDownLoad {
	private Context context;
	private String url;
	private String title;
	private String description;

	public ApkDownLoad(Context context, String url, String title, String description) {
		this.context = context;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/** 加入下载队列，返回下载 id */
	public long execute() {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		request.setDescription(description);
		request.setMimeType("application/vnd.android.package-archive");
		// The notification stays visible while the download runs and after it completes.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName());
		return manager.enqueue(request);
	}

	/** 取地址最后一段作文件名，不是 .apk 的补上 */
	private String fileName() {
		// For example, a URL ending in /files/app-release gives app-release.apk, and a URL with no
		// path segment falls back to the fixed name.
		String name = Uri.parse(url).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "youpinyouke";
		}
		// The comparison ignores case, so a name ending in .APK is left unchanged.
		if (!name.toLowerCase().endsWith(".apk")) {
			name = name + ".apk";
		}
		return name;
	}
}
