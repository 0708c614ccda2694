/*
 * Plain holder of profile fields that has setters only. Under Gson's default naming the field
 * names become the submitted keys, so renaming a field changes the request, and fields never set
 * stay null.
 */
package com.dorlevio.me;

/**
 * 修改资料时提交的用户信息，用 Gson 转成 JSON 作为 param 字段。
 */
public class User_Data {
	private String area;
	private String avatar;
	private String birth_date;
	private String job;
	private String nickname;
	private String sex;
	private String signature;
	private String name;

	public void setArea(String area) {
		this.area = area;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setBirth_date(String birth_date) {
		this.birth_date = birth_date;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setName(String name) {
		this.name = name;
	}
}
