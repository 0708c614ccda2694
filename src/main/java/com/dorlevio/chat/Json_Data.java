package com.dorlevio.chat;

import java.util.ArrayList;

/**
 * 发表动态时提交的内容：文字和上传后的图片文件名，用 Gson 转成 JSON 作为 param 字段。
 */
public class Json_Data {
	private String content;
	private ArrayList<String> image;

	public void setContent(String content) {
		this.content = content;
	}

	public void setImage(ArrayList<String> image) {
		this.image = image;
	}
}
