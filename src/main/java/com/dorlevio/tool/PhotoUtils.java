/*
 * Opens the camera with an output file created beforehand in PictureUtil's album folder and
 * returns that file's absolute path, which the caller must keep until onActivityResult reports
 * request code 1.
 */
package com.dorlevio.tool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 拍照工具。
 */
public class PhotoUtils {
	/** 拍照的请求码，结果在 onActivityResult 的 requestCode 1 里 */
	public static final int REQUEST_TAKE_PHOTO = 1;

	/**
	 * 打开相机，照片存到相册目录下新建的 sheqing_时间.jpg，返回这个文件的路径。
	 */
	@SuppressLint("SimpleDateFormat")
	public static String takePicture(Activity activity) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File file = new File(PictureUtil.getAlbumDir(), "sheqing_" + timeStamp + ".jpg");
		// The name only changes once per second, so a second shot in the same second reuses the
		// existing file; if the file cannot be created, an IOException is thrown before the camera
		// starts.
		if (!file.exists() && !file.createNewFile()) {
			throw new IOException("无法创建文件 " + file.getAbsolutePath());
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		return file.getAbsolutePath();
	}
}
