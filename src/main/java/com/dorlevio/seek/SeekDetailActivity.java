/*
 * Shows one treasure item fetched by its "treasure_id" intent extra and lets the user praise it,
 * collect it, share it or apply for it. Every server call is a Volley POST that carries the shared
 * MyConstant tokens. Each response is parsed into string fields, and then an integer code is
 * posted to `handler`, which updates the views. onCreate must build the queue and find the views
 * before GetSeekMessage runs, because the detail reply ends in init(), which reads those views.
 * Praise, apply and collect need a user token and open the login screen when it is absent.
 */
package com.dorlevio.seek;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 寻宝详情页
 * 
 */

@SuppressLint("HandlerLeak")
public class SeekDetailActivity extends BaseActivity implements OnClickListener {
	private LinearLayout ln_back;
	private TextView tittle;
	private WebView webView;
	private LinearLayout zan_layout, ln_collect, ln_tryead;
	private ImageView img_detail_pc, img_zan;
	private TextView tv_zan, tryeat_all, tv_trytime, tv_is_zan, yuanjia;
	private HttpClientHelper helper;
	/**
	 * Filled from the detail JSON in GetSeekMessage and read by init() and onClick; they stay null
	 * until that response has been parsed.
	 */
	private String treasure_id, url, start_time, end_time, praise, is_praise,
			treasure_detail_url, treasure_name, treasure_number,
			treasure_price, is_tryeat, detail, reason_tryeat,
			confirm_tryeat, collect_message, collect_success, collect_reason,
			is_advertising;
	/**
	 * Set from the "reason" field of a successful praise reply.
	 */
	String reason;
	/**
	 * Text shown in the apply result dialog, taken from the reply's "reason" field.
	 */
	String confirm_num;
	private RequestQueue mQueue;
	/**
	 * `user` and `psw` are read from the "login" preferences in handler cases 2 and 3;
	 * `loginString` is parsed for fresh tokens in cases 4 and 6.
	 */
	public String server_token, user_token, user, psw, loginString;
	public String is_success;
	private Button btn_try;
	/**
	 * Created only when an application is submitted, so handler case 2 checks it for null before
	 * dismissing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Loading overlay; it is hidden when details arrive (init) or fail (case 51).
	 */
	private RelativeLayout rlt_looding;

	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.try_detail);
		// The queue must exist before GetSeekMessage adds its request.
		mQueue = Volley.newRequestQueue(this);
		ShareSDK.initSDK(this);
		initLoader();
		initControl();
		helper = new HttpClientHelper();
		// Read before GetSeekMessage because every request body includes it.
		treasure_id = getIntent().getStringExtra("treasure_id");
		rlt_looding = (RelativeLayout) findViewById(R.id.rlt_looding);
		ln_tryead = (LinearLayout) findViewById(R.id.ln_tryead);

		GetSeekMessage();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so the queue sends nothing more once the activity is gone.
		mQueue.stop();
	}

	/**
	 * Binds the detail views, sets the WebView to zoomable single-column text, and routes the
	 * back, collect, try and praise clicks to onClick.
	 */
	public void initControl() {
		ln_collect = (LinearLayout) findViewById(R.id.add_collect);
		img_detail_pc = (ImageView) findViewById(R.id.img_eat_detail);
		tv_zan = (TextView) findViewById(R.id.tv_zan);
		tryeat_all = (TextView) findViewById(R.id.tryeat_all);
		tv_trytime = (TextView) findViewById(R.id.try_time);
		tv_is_zan = (TextView) findViewById(R.id.tryeat_zan);
		tittle = (TextView) findViewById(R.id.activity_tittle_tv);
		yuanjia = (TextView) findViewById(R.id.yuanjia);
		img_zan = (ImageView) findViewById(R.id.img_zan);
		zan_layout = (LinearLayout) findViewById(R.id.zan_layout);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		btn_try = (Button) findViewById(R.id.btn_tryeat);
		webView = (WebView) findViewById(R.id.web_desc);
		tittle.setText("寻宝");

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);

		ln_collect.setOnClickListener(this);
		ln_collect.setVisibility(View.VISIBLE);
		ln_back.setOnClickListener(this);
		btn_try.setOnClickListener(this);
		zan_layout.setOnClickListener(this);
	}

	/**
	 * Runs only through handler message 0, once every detail field has been parsed, and replaces
	 * the loading overlay with the content.
	 */
	public void init() {
		rlt_looding.setVisibility(View.GONE);
		ln_tryead.setVisibility(View.VISIBLE);
		imageLoader.displayImage(url, img_detail_pc, dspoptions);
		// With start "a" and end "b" the label reads "a~b".
		tv_trytime.setText(start_time + "~" + end_time);
		tv_zan.setText("已有" + praise + "人点赞");
		yuanjia.setText("￥" + treasure_price);
		tryeat_all.setText("总共" + treasure_number + "个免费机会");
		// Only switches the praise display to the liked state; a value other than "1" leaves the
		// layout's default look.
		if (is_praise.equals("1")) {
			tv_is_zan.setText("已赞");
			img_zan.setBackgroundResource(R.drawable.zan);
		}
		// INVISIBLE hides the apply button for advertisements but keeps its space in the layout.
		if (is_advertising.equals("1")) {
			btn_try.setVisibility(View.INVISIBLE);
		} else {
			btn_try.setVisibility(View.VISIBLE);
		}
		webView.loadUrl(treasure_detail_url);
		// "0" is the only value for which onClick submits an application, and this background
		// marks that state.
		if (is_tryeat.equals("0")) {
			btn_try.setBackgroundResource(R.drawable.tryeat_button);
		} else {
			btn_try.setBackgroundResource(R.drawable.selector_apply_button);
		}

	}

	@SuppressLint("NewApi")
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			this.finish();
			break;
		case R.id.add_collect:
			// Collecting requires a token of at least 10 characters; the praise and try branches
			// check only for an empty token.
			if (MyConstant.USER_TOKEN == null
					|| MyConstant.USER_TOKEN.length() < 10) {
				openActivity(Login_Activity.class);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View view = LayoutInflater.from(this).inflate(
						R.layout.layout_collect, null);
				LinearLayout ln_addcollect = (LinearLayout) view
						.findViewById(R.id.ln_addcollect);

				LinearLayout ln_weixin = (LinearLayout) view
						.findViewById(R.id.ln_weixin);
				LinearLayout ln_xinlang = (LinearLayout) view
						.findViewById(R.id.ln_xinlang);

				builder.setView(view);
				builder.setPositiveButton("取消", null);
				// show() returns the dialog, so each option's listener can close it.
				final Dialog dialog = builder.show();
				ln_addcollect.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The dialog closes first, and the collect request then reports back
						// through handler codes 44, 2 or 50.
						Collect(treasure_id);
					}
				});

				ln_weixin.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SinaWeibo.ShareParams sp1 = new SinaWeibo.ShareParams();
						sp1.setText("我正在试用优品优客，有好多免费商品哦");
						sp1.setImageUrl(url);
						ShareSDK.getPlatform(SinaWeibo.NAME);
						Platform wechat = ShareSDK
								.getPlatform("WechatMoments");
						wechat.share(sp1);
						dialog.dismiss();
					}
				});

				ln_xinlang.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
						sp.setText("我正在试用优品优客，有好多免费商品哦");
						sp.setImageUrl(url);

						Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
						// Clears the stored account and authorizes again before sharing.
						sina.removeAccount();

						sina.authorize();
						// The listener is installed before share() so the outcome reaches
						// OneKeyShareCallback, which posts code 2 or 3.
						sina.setPlatformActionListener(new OneKeyShareCallback());

						sina.share(sp);

					}
				});
			}

			break;

		case R.id.zan_layout:
			// An empty token sends the user to log in instead of praising.
			if (MyConstant.USER_TOKEN.equals("")) {
				openActivity(Login_Activity.class);
			} else {
				Zan();
			}

			break;
		case R.id.btn_tryeat:
			if (MyConstant.USER_TOKEN.equals("")) {
				openActivity(Login_Activity.class);
			} else {
				// Applies only when is_tryeat is "0"; other values do nothing on tap.
				if (is_tryeat.equals("0")) {
					View view = LayoutInflater.from(this).inflate(
							R.layout.applytryeat_layout, null);
					ImageView img_small = (ImageView) view
							.findViewById(R.id.img_apply);
					TextView allnum = (TextView) view
							.findViewById(R.id.apply_tryeatall);
					allnum.setText("总计" + treasure_number + "个免费机会");
					imageLoader.displayImage(url, img_small, dspoptions);
					progressDialog = new ProgressDialog(this);
					progressDialog.setMessage("正在提交申请...");
					// Shown before Apply() so handler case 1 has a dialog to dismiss when the
					// reply arrives.
					progressDialog.show();
					Apply();
				}
			}

			break;
		}
	}

	/**
	 * Receives the integer codes posted by the network and share callbacks: 0 details ready, 1
	 * apply reply, 2 and 3 reload saved credentials, 4 and 6 store login tokens and retry apply or
	 * praise, 5 reload details, 44 collect result, 50 and 51 network failures.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				init();
				break;
			case 1:

				progressDialog.dismiss();
				try {
					// Apply posts code 1 only after this same string has parsed with a "reason"
					// field, so this reparse yields the server's message for the dialog.
					JSONObject object = new JSONObject(confirm_tryeat);

					confirm_num = object.getString("reason");

				} catch (JSONException e) {
					handler.sendEmptyMessage(45);
					e.printStackTrace();
				}
				AlertDialog dialog = new AlertDialog.Builder(SeekDetailActivity.this)
						.setTitle("提示信息").setMessage(confirm_num)
						.setPositiveButton("确定", null).show();

				break;

			case 2:

				// Share callbacks also post code 2, and that can happen before any progress dialog
				// has been created.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				SharedPreferences sp = SeekDetailActivity.this.getSharedPreferences(
						"login", Context.MODE_PRIVATE);
				// Both values default to "" when nothing has been saved.
				user = sp.getString("user", "");
				psw = sp.getString("psw", "");
				if (user != "") {
				}

				break;
			case 3:
				SharedPreferences sp1 = SeekDetailActivity.this.getSharedPreferences(
						"login", Context.MODE_PRIVATE);
				user = sp1.getString("user", "");
				psw = sp1.getString("psw", "");
				if (user != "") {
				}

				break;
			case 4:
				try {

					// Stores the new tokens in MyConstant and in preferences before retrying
					// Apply, because getParams reads MyConstant when the request is built.
					JSONObject object = new JSONObject(loginString);

					MyConstant.USER_TOKEN = object.get("user_token")
							.toString();
					MyConstant.SERVER_TOKEN = object.get("server_token")
							.toString();
					MyConstant.PHONE = user;
					SharedPreferences sp2 = getSharedPreferences("login", Context.MODE_PRIVATE);
					Editor edit = sp2.edit();
					edit.putString("user_token", MyConstant.USER_TOKEN);
					edit.putString("server_token",
							MyConstant.SERVER_TOKEN);
					edit.putString("user", user);
					edit.putString("psw", psw);
					// commit() writes synchronously, so the tokens are persisted before the retry
					// is queued.
					edit.commit();
				} catch (JSONException e) {

					e.printStackTrace();
				}
				Apply();
				break;
			case 5:
				// After a successful praise the details are fetched again, so init() refreshes the
				// count and the liked state.
				GetSeekMessage();
				break;
			case 6:
				try {

					JSONObject object = new JSONObject(loginString);

					MyConstant.USER_TOKEN = object.get("user_token")
							.toString();
					MyConstant.SERVER_TOKEN = object.get("server_token")
							.toString();
					// Same token refresh as case 4, followed by a retried praise.
					MyConstant.PHONE = user;
					SharedPreferences sp2 = SeekDetailActivity.this
							.getSharedPreferences("login", Context.MODE_PRIVATE);
					Editor edit = sp2.edit();
					edit.putString("user_token", MyConstant.USER_TOKEN);
					edit.putString("server_token",
							MyConstant.SERVER_TOKEN);
					edit.putString("user", user);
					edit.putString("psw", psw);
					edit.commit();
				} catch (JSONException e) {

					e.printStackTrace();
				}

				Zan();
				break;

			case 44:
				// Shows the server's "reason" text from the collect reply.
				showToast(collect_reason);
				break;
			case 50:
				showToast("网络异常，请稍后再试");
				break;
			case 51:
				// the details did not come: stop showing them as loading
				rlt_looding.setVisibility(View.GONE);
				showToast("网络异常，请稍后再试");
			}

		};
	};

	/**
	 * Posts a collect request for `mid` with goods_type "2". A parsed reply shows its reason (44),
	 * an unparsable reply posts 2, and a network error posts 50.
	 */
	public void Collect(final String mid) {
		StringRequest collectRequest = new StringRequest(Method.POST,
				MyConstant.SPECIAL_SELL_COLLECT,
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						try {
							collect_message = arg0;
							JSONObject object = new JSONObject(
									collect_message);
							collect_success = object.getString("is_success");
							collect_reason = object.getString("reason");

							handler.sendEmptyMessage(44);

						} catch (JSONException e) {

							
							handler.sendEmptyMessage(2);
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(50);
					}

				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("goods_id", mid);
				map.put("goods_type", "2");

				return map;
			}

		};
		mQueue.add(collectRequest);
	}

	/**
	 * Posts treasure_id and reads eleven fields from "result". A missing field makes getString
	 * throw, which posts 51 instead of 0, so init() never sees a partial set of fields.
	 */
	public void GetSeekMessage() {
		StringRequest detailRequest = new StringRequest(Method.POST,
				MyConstant.TREASURE_DETAIL,
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						try {
							detail = arg0;
							JSONObject object = new JSONObject(detail);
							JSONObject result = object
									.getJSONObject("result");
							treasure_detail_url = result
									.getString("treasure_detail_url");
							treasure_name = result.getString("treasure_name");
							treasure_number = result
									.getString("treasure_number");
							treasure_price = result.getString("treasure_price");
							start_time = result.getString("start_time");
							end_time = result.getString("end_time");
							is_praise = result.getString("is_praise");
							praise = result.getString("praise");
							url = result.getString("treasure_image");
							is_tryeat = result.getString("is_tryeat");
							is_advertising = result.getString("is_advertising");
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							handler.sendEmptyMessage(51);
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(51);
					}

				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("treasure_id", treasure_id);
				return map;
			}

		};
		mQueue.add(detailRequest);
	}

	/**
	 * Submits the application with empty phone and address. A parsed reply posts 1, an unparsable
	 * reply posts 2, and a network failure posts 50.
	 */
	public void Apply() {
		StringRequest applyRequest = new StringRequest(Method.POST,
				MyConstant.TREASURE_CORIMTRYEAT,
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						try {
							confirm_tryeat = arg0;
							JSONObject object = new JSONObject(confirm_tryeat);
							// Confirms that the reply has a "reason" field before code 1 is
							// posted.
							reason_tryeat = object.getString("reason");
							handler.sendEmptyMessage(1);

						} catch (JSONException e) {
							e.printStackTrace();
							
							handler.sendEmptyMessage(2);
						}

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(50);
					}

				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("treasure_id", treasure_id);
				map.put("phone", "");
				map.put("address", "");
				return map;
			}

		};
		mQueue.add(applyRequest);
	}

	/**
	 * Posts the praise request. A reply with a "reason" triggers a detail reload (5), any other
	 * reply posts 3, and a network failure posts 50.
	 */
	public void Zan() {
		StringRequest praiseRequest = new StringRequest(Method.POST,
				MyConstant.TREASURE_PRAISE,
				new Response.Listener<String>() {
					public void onResponse(String arg0) {
						try {
							JSONObject object = new JSONObject(arg0);
							reason = object.getString("reason");
							handler.sendEmptyMessage(5);
						} catch (JSONException e) {
							handler.sendEmptyMessage(3);
							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(50);
					}

				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("treasure_id", treasure_id);
				return map;
			}

		};
		mQueue.add(praiseRequest);
	}

	/**
	 * Turns share outcomes into handler codes: completion posts 2, and an error or a cancel posts
	 * 3.
	 */
	@SuppressLint("ShowToast")
	class OneKeyShareCallback implements PlatformActionListener {

		@Override
		@SuppressLint("ShowToast")
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			// Logs the platform's result map under this class's simple name.
			Log.d(getClass().getSimpleName(), res.toString());
			handler.sendEmptyMessage(2);
		}

		@Override
		@SuppressLint("ShowToast")
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
			handler.sendEmptyMessage(3);
			// 操作失败的处理代码
		}

		@Override
		public void onCancel(Platform plat, int action) {
			handler.sendEmptyMessage(3);
			// 操作取消的处理代码
		}

	}

}
