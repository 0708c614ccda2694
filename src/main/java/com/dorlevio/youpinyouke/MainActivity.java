/*
 * A TabHost home screen: seven activities are registered under string tags, and two RadioGroups
 * choose among them through setCurrentTabByTag. Both groups report to the same onCheckedChanged,
 * which tells them apart by the group argument; the top group's choice is read back whenever the
 * first section is shown. Saved login values are copied into MyConstant fields before any tab
 * activity is created.
 */
package com.dorlevio.youpinyouke;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorlevio.chat.ChatActivity;
import com.dorlevio.me.MyActivity;
import com.dorlevio.sale.SaleActivity;
import com.dorlevio.seek.NewSeekActivity1;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tryeat.AlreadyPutActivity;
import com.dorlevio.tryeat.SoonPutActivity;
import com.dorlevio.tryeat.ToDayPutActivity;

/**
 * 首页：底部五个栏目（试吃、寻宝、说吧、特卖、我的）。
 * 每个页面是 TabHost 的一个 tab（today、soon、already、seek、chat、sale、me），底部的 RadioGroup
 * 切换栏目；试吃栏目里顶部的三段选择（今日、即将、往期）再切换三个列表，这一栏只在试吃栏目显示。
 */
public class MainActivity extends TabActivity implements OnCheckedChangeListener {

	public static final String TAB_TODAY = "today";
	public static final String TAB_SOON = "soon";
	public static final String TAB_ALREADY = "already";
	public static final String TAB_SEEK = "seek";
	public static final String TAB_CHAT = "chat";
	public static final String TAB_SALE = "sale";
	public static final String TAB_ME = "me";

	/** “我的”上的小红点，各页面根据 MyConstant.NEW_TRYEAT 显示或隐藏 */
	public static TextView textView;

	private TabHost tabHost;
	private RadioGroup main_radio;
	private RadioGroup try_eat_radio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		// 读取登录、注册、我的页面保存的登录信息
		SharedPreferences preferences = getSharedPreferences("login", Activity.MODE_PRIVATE);
		// Missing keys default to empty strings rather than null.
		MyConstant.USER_TOKEN = preferences.getString("user_token", "");
		MyConstant.SERVER_TOKEN = preferences.getString("server_token", "");
		MyConstant.PHONE = preferences.getString("user", "");

		textView = (TextView) findViewById(R.id.tryeat_point);
		// Any value other than "1" hides the dot with INVISIBLE, so it keeps its space in the
		// layout.
		if (MyConstant.NEW_TRYEAT.equals("1")) {
			textView.setVisibility(View.VISIBLE);
		} else {
			textView.setVisibility(View.INVISIBLE);
		}

		tabHost = getTabHost();
		addTab(TAB_TODAY, ToDayPutActivity.class);
		addTab(TAB_SOON, SoonPutActivity.class);
		addTab(TAB_ALREADY, AlreadyPutActivity.class);
		addTab(TAB_SEEK, NewSeekActivity1.class);
		addTab(TAB_CHAT, ChatActivity.class);
		addTab(TAB_SALE, SaleActivity.class);
		addTab(TAB_ME, MyActivity.class);

		try_eat_radio = (RadioGroup) findViewById(R.id.try_eat_radio);
		main_radio = (RadioGroup) findViewById(R.id.main_radio);
		// Listeners are attached before the initial checks, so those checks run onCheckedChanged.
		// The top group is checked while main_radio has nothing selected and switches no tab; the
		// following main_radio check then opens the list chosen through tryEatTab.
		try_eat_radio.setOnCheckedChangeListener(this);
		main_radio.setOnCheckedChangeListener(this);

		// 默认进入试吃栏目的今日列表
		try_eat_radio.check(R.id.today_put);
		main_radio.check(R.id.mainTabs_radio_home);
		tabHost.setCurrentTabByTag(TAB_TODAY);
	}

	/**
	 * The tag also serves as the indicator label; switching is always done by tag.
	 */
	private void addTab(String tag, Class<?> cls) {
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tag)
				.setContent(new Intent(this, cls)));
	}

	/** 试吃栏目当前选中的列表 */
	private String tryEatTab() {
		// Maps the top group's checked button to a tab tag; no selection (-1) or an unknown id
		// falls back to TAB_TODAY.
		switch (try_eat_radio.getCheckedRadioButtonId()) {
		case R.id.tomorrow_put:
			return TAB_SOON;
		case R.id.lastday_put:
			return TAB_ALREADY;
		default:
			return TAB_TODAY;
		}
	}

	/**
	 * The top group's choice is kept while it is hidden, so returning to the first section reopens
	 * the list last picked there.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == try_eat_radio) {
			// 顶部三段只在试吃栏目里切换列表
			if (main_radio.getCheckedRadioButtonId() == R.id.mainTabs_radio_home) {
				tabHost.setCurrentTabByTag(tryEatTab());
			}
			return;
		}
		// Button ids map to tabs through this switch and not by their names:
		// mainTabs_radio_selfInfo opens TAB_SALE and mainTabs_radio_more opens TAB_ME.
		switch (checkedId) {
		case R.id.mainTabs_radio_home:
			try_eat_radio.setVisibility(View.VISIBLE);
			tabHost.setCurrentTabByTag(tryEatTab());
			break;
		case R.id.mainTabs_radio_square:
			try_eat_radio.setVisibility(View.GONE);
			tabHost.setCurrentTabByTag(TAB_SEEK);
			break;
		case R.id.mainTabs_radio_msg:
			try_eat_radio.setVisibility(View.GONE);
			tabHost.setCurrentTabByTag(TAB_CHAT);
			break;
		case R.id.mainTabs_radio_selfInfo:
			try_eat_radio.setVisibility(View.GONE);
			tabHost.setCurrentTabByTag(TAB_SALE);
			break;
		case R.id.mainTabs_radio_more:
			try_eat_radio.setVisibility(View.GONE);
			tabHost.setCurrentTabByTag(TAB_ME);
			break;
		default:
			break;
		}
	}
}
