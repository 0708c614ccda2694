/*
 * Global values shared across the app: the server base address, mutable login state, and endpoint
 * URLs made by appending paths to BASE. Every URL is computed once when the class loads.
 * youpin.server therefore has to be set before anything touches MyConstant, and changing the
 * property afterwards has no effect on these strings.
 */
package com.dorlevio.tool;

/**
 * 全局常量：登录状态和服务器接口地址。
 * 服务器地址是一个设置（系统属性 youpin.server），默认指向本机。
 */
public class MyConstant {
	/**
	 * When the property is unset, System.getProperty returns the default. Paths are appended
	 * directly, so any value given needs a trailing slash.
	 */
	public static final String BASE = System.getProperty("youpin.server", "http://localhost:18765/");

	/**
	 * These are mutable statics that any class can overwrite. They return to these initial values
	 * whenever the process starts again.
	 */
	public static String USER_TOKEN = "";
	public static String SERVER_TOKEN = "";
	public static String PHONE = "";
	public static String NEW_TRYEAT = "0";

	// 账号
	public static final String USER_LOGIN = BASE + "user/login";
	/**
	 * Each endpoint is BASE followed by a fixed path; with base B this one is B + "user/reg_sms".
	 */
	public static final String REG_SMS = BASE + "user/reg_sms";
	public static final String NEW_USER_REG = BASE + "user/reg";
	public static final String FIND_PASSWORD = BASE + "user/find_password";
	public static final String CHANGE_PASSWORD = BASE + "user/change_password";
	// 我的
	public static final String MY_HOME = BASE + "my/home";
	public static final String ISNEW_TRYEAT = BASE + "my/isnew_tryeat";
	public static final String UPDATA = BASE + "app/update";
	public static final String MY_USERINFOR = BASE + "my/userinfo";
	public static final String MY_ADDRESS = BASE + "my/area";
	public static final String QINNIU_TOKEN = BASE + "qiniu/token";
	public static final String MY_SETUSERINFOR = BASE + "my/set_userinfo";
	public static final String USER_ADDRESS = BASE + "address/list";
	public static final String DELE_ADRESS = BASE + "address/delete";
	public static final String ADD_ADRESS = BASE + "address/add";
	public static final String CHANGE_ADRESS = BASE + "address/change";
	public static final String MY_COLLECT = BASE + "my/collect";
	public static final String DELE_COLLECT = BASE + "my/delete_collect";
	public static final String MY_POINT = BASE + "my/point";
	public static final String MY_ORDER = BASE + "my/order";
	public static final String MY_TRYEAT = BASE + "my/tryeat";
	public static final String USER_RETURN = BASE + "my/tryeat_return";
	// 特卖
	public static final String SPECIALSELL_TYPE = BASE + "sale/type";
	public static final String SPECIALSELL_GOODS = BASE + "sale/goods";
	public static final String SPECIALSELL_DEAIL = BASE + "sale/detail";
	public static final String MYCART = BASE + "sale/cart";
	public static final String ADDCART = BASE + "sale/add_cart";
	public static final String DELE_CAR = BASE + "sale/delete_cart";
	public static final String ALIPAY_DATA = BASE + "sale/alipay_data";
	public static final String SPECIAL_SELL_COLLECT = BASE + "sale/collect";
	// 寻宝
	public static final String TREASURE_CLASS = BASE + "treasure/class";
	public static final String TREASURE_HOME = BASE + "treasure/list";
	public static final String TREASURE_DETAIL = BASE + "treasure/detail";
	public static final String TREASURE_CORIMTRYEAT = BASE + "treasure/apply";
	public static final String TREASURE_PRAISE = BASE + "treasure/praise";
	// 试吃
	public static final String TRYEAT_LIST = BASE + "tryeat/list";
	public static final String TRYEAT_DETAIL = BASE + "tryeat/detail";
	public static final String CONFIRM_TRYEAR = BASE + "tryeat/apply";
	public static final String TREAT_PRAIS = BASE + "tryeat/praise";
	// 说吧
	public static final String SAYBAR_HOME = BASE + "saybar/list";
	public static final String SAYBAR_COMMENT = BASE + "saybar/comment";
	public static final String SEND_SAYBAR_COMMENT = BASE + "saybar/send_comment";
	public static final String SEND_CARD = BASE + "saybar/send_card";
}
