/*
 * Shows one sale item's details and keeps a cart-count badge current. A logged-in user can add the
 * item to the cart or to favourites, share it, or choose a quantity and start an Alipay payment.
 * onCreate lays out the views and creates the Volley queue, and each onResume fetches the goods
 * detail and the cart list again. Volley callbacks and the AddCatThread and CollectThread workers
 * write shared fields such as goods_id, goods_price and addcar, then post message codes to the
 * handler, which applies those results to the views. The buy dialog depends on the detail reply
 * having arrived, because it reads goods_price, goods_id and goods_image. Paying builds param
 * through GetAlipay before GetAlipayData sends it.
 */
package com.dorlevio.sale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorlevio.alipay.PayDemoActivity;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleDetailActivity extends BaseActivity implements View.OnClickListener {
	private RequestQueue mQueue;
	/**
	 * Filled as strings from the detail reply in GetSellDetail. Each stays null until that reply
	 * arrives, and the buy button checks goods_price to tell whether the detail has loaded.
	 */
	private String goods_discount, goods_name, goods_price, goods_image, goods_id,
			shipping_address, cart_number, goods_detail_url;
	private ImageView img_pc;
	private WebView webView;
	private TextView ad_word, tv_send_place, tv_month_sale, tv_sale_price,
			tv_car_num,buy_num,all_price,tv_danwei;
	private String msgString;
	String resultString;
	private String sales;
	//0 代表之前没打开过buy对话框，1，代表打开过了 
	private int buy_opened = 0 ;
	/**
	 * Copy of goods_image, used for the header picture and as the image for both share actions.
	 */
	private String urls;
	private Button btn_addcar, btn_buy;
	private LinearLayout ln_back, ln_collect;
	private String post_goods_id;// 传入的商品id
	/**
	 * Number of entries in the cart reply's result array, shown on the badge by handler code 2.
	 */
	int carnum;
	private LinearLayout ln_tryead;
	private RelativeLayout rlt_looding;
	private ImageView imageView1, food_pc,img_jian,img_add;
	private ProgressDialog buy_dialog;
	private int width, height;
	private HttpClientHelper helper;
	/**
	 * Content of the buy dialog. It is inflated once in init and replaced by a fresh inflation
	 * each later time the buy dialog opens.
	 */
	private View view;
	private float price;// 产品的价格
	/**
	 * With "#.0#" there is always one decimal, a second one only for cents, and the units digit is
	 * optional. For example, 3 × 12.5 shows as "37.5", 2 × 10 shows as "20.0", 3 × 9.95 shows as
	 * "29.85", and 1 × 0.5 shows as ".5".
	 */
	private DecimalFormat df = new DecimalFormat("#.0#");// 保留一到两位小数
	private String goods_unit, goods_desc;
	private String collect_success, collect_reason, collect_message;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFullNoTittle(this);
		this.setContentView(R.layout.activity_saledetail);
		mQueue = Volley.newRequestQueue(this);
		ShareSDK.initSDK(this);
		// init searches the layout set just above, and it must run before img_pc's layout params
		// are read below.
		init();
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		helper = new HttpClientHelper();
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img_pc.getLayoutParams();
		// Makes the header image half as tall as the screen is wide; for example, a
		// 1080-pixel-wide screen gives a 540-pixel-tall image. The params are changed before the
		// first layout pass, so the new height is used when the view is first measured.
		params.height = width / 2;
		buy_dialog = new ProgressDialog(this);
		buy_dialog.setMessage("正在跳转支付界面...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		buy=1;
		GetSellDetail();
		GetCar();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so requests still waiting in it are not sent after the
		// screen closes.
		mQueue.stop();
	}
	/**
	 * Besides finding the page views, this inflates the buy dialog layout ahead of time and
	 * attaches the click listeners.
	 */
	public void init() {
		tv_danwei=(TextView) findViewById(R.id.tv_danwei);
		//这里找到要加在的layout
		view = LayoutInflater.from(this).inflate(R.layout.layout_buy, null);
		//buy对话框的一些初始化值
		food_pc=(ImageView) view.findViewById(R.id.buy_pc);
		img_jian=(ImageView) view.findViewById(R.id.img_jian);
		img_add=(ImageView) view.findViewById(R.id.img_jia);
		buy_num=(TextView) view.findViewById(R.id.buy_num);
		all_price=(TextView) view.findViewById(R.id.all_price);
		img_pc = (ImageView) findViewById(R.id.sale_detail_pc);
		ad_word = (TextView) findViewById(R.id.ad_word);
		tv_send_place = (TextView) findViewById(R.id.tv_send_place);
		tv_month_sale = (TextView) findViewById(R.id.tv_month_sale);
		tv_sale_price = (TextView) findViewById(R.id.tv_sale_price);
		tv_car_num = (TextView) findViewById(R.id.car_num);
		btn_addcar = (Button) findViewById(R.id.btn_addcar);
		btn_buy = (Button) findViewById(R.id.btn_buy);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		rlt_looding = (RelativeLayout) findViewById(R.id.rlt_looding);
		ln_tryead = (LinearLayout) findViewById(R.id.ln_tryead);
		ln_collect = (LinearLayout) findViewById(R.id.add_collect);
		post_goods_id = getIntent().getStringExtra("goods_id");

		// Single-column layout with overview mode fits the detail page to the screen width, and
		// the built-in controls keep zoom available.
		webView = (WebView) findViewById(R.id.web_desc);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);

		ln_collect.setOnClickListener(this);
		btn_buy.setOnClickListener(this);

		ln_back.setOnClickListener(this);
		imageView1.setOnClickListener(this);
		btn_addcar.setOnClickListener(this);
	}

	/**
	 * Posts the intent's goods id and reads every field from the reply's result object. A missing
	 * key throws JSONException, so the reply must carry all of them. A parse failure and a network
	 * error both post code 6, which shows a toast and closes the screen.
	 */
	public void GetSellDetail() {
		StringRequest GetSellDetailRequest = new StringRequest(Request.Method.POST,
				MyConstant.SPECIALSELL_DEAIL, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							msgString = response;
							JSONObject result_object = new JSONObject(
									msgString).getJSONObject("result");
							goods_discount = result_object
									.getString("goods_discount");
							goods_detail_url = result_object
									.getString("goods_detail_url");
							goods_name = result_object.getString("goods_name");
							goods_price = result_object.getString("goods_price");
							goods_image = result_object.getString("goods_image");
							goods_unit=result_object.getString("goods_unit");
							// The cart, favourite and order requests send this id from the reply,
							// not post_goods_id.
							goods_id=result_object.getString("goods_id");
							sales = result_object.getString("sales");
							shipping_address = result_object
									.getString("shipping_address");
							cart_number = result_object
									.getString("cart_number");
							urls = goods_image;
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							handler.sendEmptyMessage(6);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(6);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("goods_id", post_goods_id);
				return map;
			}

		};
		mQueue.add(GetSellDetailRequest);
	}

	/**
	 * Counts the items in the user's cart as the length of the reply's result array, then posts
	 * code 2 to refresh the badge. A parse failure or a network error posts nothing, so the badge
	 * keeps its previous state.
	 */
	public void GetCar() {
		StringRequest GetCarRequest = new StringRequest(Request.Method.POST,
				MyConstant.MYCART, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							resultString = response;
							JSONArray jsonArray = new JSONObject(resultString)
							.getJSONArray("result");
							carnum = jsonArray.length();
							handler.sendEmptyMessage(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("lr", "1");
				map.put("sy", "1");
				return map;
			}

		};
		mQueue.add(GetCarRequest);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			finish();
			break;
		case R.id.imageView1:
			if (MyConstant.USER_TOKEN.equals("")) {
				openActivity(Login_Activity.class);
			} else {
				openActivity(SaleShoppingCar.class);
			}
			break;
			//加入收藏
		case R.id.add_collect:
			if(MyConstant.USER_TOKEN.length()>=10&&MyConstant.USER_TOKEN!=null){
			AlertDialog.Builder builder= new AlertDialog.Builder(this);
			View view=LayoutInflater.from(this).inflate(R.layout.layout_collect, null);
			LinearLayout ln_addcollect=(LinearLayout) view.findViewById(R.id.ln_addcollect);
			LinearLayout ln_weixin=(LinearLayout) view.findViewById(R.id.ln_weixin);
			LinearLayout ln_xinlang=(LinearLayout) view.findViewById(R.id.ln_xinlang);
			// The cancel button just dismisses. None of the three options below dismisses the
			// dialog.
			builder.setView(view).setPositiveButton("取消", null).show();
			ln_addcollect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The favourite request blocks on HttpPost, so it runs on a worker thread that
					// reports back through the handler.
					new CollectThread().start(); 
				}
			});
			ln_weixin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SinaWeibo.ShareParams sp1 = new SinaWeibo.ShareParams();
					sp1.setText("我正在试用优品优客，有好多免费商品哦");
					sp1.setImageUrl(urls);
					ShareSDK.getPlatform(SinaWeibo.NAME);
					// Sends the share parameters to the platform looked up by the name
					// WechatMoments. No result listener is set for this share.
					ShareSDK.getPlatform("WechatMoments").share(sp1);
				}
			});
			ln_xinlang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
					sp.setImageUrl(urls);
					sp.setText("我正在试用优品优客，有好多免费商品哦");
					Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					// Clearing the stored account before authorize makes each share ask for a
					// fresh Weibo login. OneKeyShareCallback then posts the outcome to the
					// handler.
					weibo.removeAccount();
					weibo.authorize();
					weibo.setPlatformActionListener(new OneKeyShareCallback());
					weibo.share(sp);
				
				}
			});
			}else{
				openActivity(Login_Activity.class);
			}
			break;
		case R.id.btn_addcar:
			if (MyConstant.USER_TOKEN.equals("")) {
				openActivity(Login_Activity.class);
			}else{
				// Each tap adds exactly one unit, because goods_num is fixed at 1. The worker
				// thread posts code 1, which shows the reply and refreshes the badge.
				new AddCatThread().start();
			}
			break;
		//直接购买
		case R.id.btn_buy:
			if (MyConstant.USER_TOKEN.length()>=10&&MyConstant.USER_TOKEN!=null) {
				if (goods_price == null) {// 商品详情还没加载完
					showToast("正在加载…");
					break;
				}
				// The first opening uses the view inflated in init. A view can have only one
				// parent, so each later opening detaches the old view from the previous dialog and
				// inflates a new one, which also resets the quantity text to its layout default.
				// The child views are looked up again so the listeners below attach to the new
				// ones.
				if(buy_opened==0){
					buy_opened++;
				}else{
					((ViewGroup) view.getParent()).removeView(view);
					view = LayoutInflater.from(this).inflate(R.layout.layout_buy,
							null);
					food_pc=(ImageView) view.findViewById(R.id.buy_pc);
					img_jian=(ImageView) view.findViewById(R.id.img_jian);
					img_add=(ImageView) view.findViewById(R.id.img_jia);
					buy_num=(TextView) view.findViewById(R.id.buy_num);
					all_price=(TextView) view.findViewById(R.id.all_price);
				}
				imageLoader.displayImage(goods_image,food_pc);
				// Needs the detail reply to have set goods_price to a numeric string; before that
				// the buy button only shows the loading hint above.
				price=Float.parseFloat(goods_price);
				// The starting quantity is read from the dialog's text, so num and the displayed
				// count start out equal.
				num=Integer.parseInt(buy_num.getText().toString());
				// The first total shows the raw price string; only the minus and plus taps
				// recompute it as num × price through df.
				all_price.setText("总额："+goods_price);
				img_jian.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The quantity never goes below 1, so a minus tap at 1 changes nothing.
						if(num>1){
							num--;
							buy_num.setText(num+"");
							all_price.setText("总额："+df.format(num*price));
						}
							
					}
				});
				img_add.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The quantity has no upper limit. For example, with price 4.2 a tap takes
						// num from 1 to 2 and the total shows "8.4".
						num++;
						buy_num.setText(num+"");
						all_price.setText("总额："+df.format(num*price));
					}
				});
				AlertDialog.Builder builder=new AlertDialog.Builder(this);
				builder.setView(view).setTitle(goods_name).setNegativeButton("取消", null).setPositiveButton("现在付款", new DialogInterface.OnClickListener() {

	
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// param must be built before GetAlipayData queues the request, because
						// getParams reads that field when Volley sends it. The progress dialog
						// stays up until code 100 or 101 dismisses it.
						buy_dialog.show();
						param=GetAlipay();
						GetAlipayData();
					}}).show(); 
			} else {
				openActivity(Login_Activity.class);
			}
			break;
		}
	}
	/**
	 * GetAlipay reads num when paying, so it must hold the dialog's current quantity at that
	 * moment.
	 */
	private int num, buy = 1;//num为购买数量
	String param;
	Handler handler = new Handler() {
		// Message codes the handler acts on: 0 means the goods detail has loaded, 1 means an
		// add-to-cart reply has arrived, 2 refreshes the cart badge, 100 means the Alipay order
		// data is ready, 101 means it failed (msg.obj is the text to show), 44 shows the favourite
		// result, 3 reports a failed share login, and 6 shows a network error and closes the
		// screen. The worker threads and network callbacks post these codes here so that views are
		// only touched on the thread that created this handler.
		@SuppressLint({"HandlerLeak", "NewApi"})
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				rlt_looding.setVisibility(View.GONE);
				ln_tryead.setVisibility(View.VISIBLE);
				imageLoader.displayImage(urls, img_pc, dspoptions);
				ad_word.setText(goods_name);
				tv_send_place.setText(shipping_address);
				tv_month_sale.setText("月销" + sales + "笔");
				tv_sale_price.setText("￥" + goods_price);
				// Price and unit are joined with no separator; for example, "9.9" and "kg" show as
				// "9.9kg".
				tv_danwei.setText(goods_price+goods_unit);
				// The long description is the page at goods_detail_url, shown in the WebView
				// rather than parsed here.
				webView.loadUrl(goods_detail_url);
				break;
			case 1:
				showToast(addcar);
				GetCar();
				break;
			case 2:
				// An empty cart hides the badge instead of showing 0.
				if (carnum == 0) {
					tv_car_num.setVisibility(View.GONE);
				} else {
					tv_car_num.setVisibility(View.VISIBLE);
					tv_car_num.setText(carnum + "");
				}
				break;
	//支付宝订单数据获取完成
			case 100:
				 if (buy_dialog != null) {
					 buy_dialog.dismiss();
				 }
				 // 打开支付界面
				 Bundle bundle = new Bundle();
				 bundle.putString("pay_name", ali_order_name);
				 bundle.putString("payment_des", ali_body);
				 bundle.putString("payment_num", ali_order_price);
				 bundle.putString("ali_order_num", ali_order_num);
				 // Nothing in this class assigns cart_id, so the pay screen receives its initial
				 // value.
				 bundle.putString("cart_id", cart_id);
				 bundle.putString("notify_url", ali_notify_url);
				 openActivity(PayDemoActivity.class, bundle);
				 break;
			//支付宝订单数据获取失败
			case 101:
				 if (buy_dialog != null) {
					 buy_dialog.dismiss();
				 }
				 showToast((String) msg.obj);
				 break;
			case 6:
				showToast("网络异常，请稍后再试");
				// The screen also closes this way when the favourite request fails with an IO
				// error, because CollectThread posts the same code.
				finish();
				break;
			case 44:
				showToast(collect_reason);
				break;
			case 3:
				showToast("用户验证失败，请重新登录");
				break;
				
			}
		}

	};

	/**
	 * Runs on its own thread because HttpPost blocks. Message 1 is sent whatever the outcome, so
	 * the toast and the badge refresh always follow. If the reply is not JSON, addcar keeps the
	 * raw response text. If the request throws an IO error, addcar is the network error text.
	 */
	class AddCatThread extends Thread {
		public void run() {
			super.run();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("server_token",
					MyConstant.SERVER_TOKEN));
			params.add(new BasicNameValuePair("user_token",
					MyConstant.USER_TOKEN));
			params.add(new BasicNameValuePair("sy", "1"));
			params.add(new BasicNameValuePair("lr", "1"));
			params.add(new BasicNameValuePair("goods_num", "1"));
			params.add(new BasicNameValuePair("goods_id", goods_id));
			try {
				// addcar first holds the raw reply, and it is replaced by the reply's reason only
				// when parsing succeeds.
				addcar = helper.HttpPost(MyConstant.ADDCART, params);
				JSONObject object = new JSONObject(addcar);
				addcar = object.getString("reason");
			} catch (ClientProtocolException e1) {
				addcar = "网络异常，请稍后再试";
				e1.printStackTrace();
			} catch (IOException e1) {
				addcar = "网络异常，请稍后再试";
				e1.printStackTrace();
			} catch (JSONException e) {
				// A reply that is not JSON, or that has no reason, still refreshes the badge here,
				// and message 1 follows below.
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
			handler.sendEmptyMessage(1);
		}
	}

//	支付宝支付所需要的数据
	String ali_order_name,ali_order_price,ali_body, cart_id = "";
	String ali_is_success,ali_reason;
	String ali_order_num, ali_notify_url;
	String alipay_str;
	
	/**
	 * Sends the order JSON in param. On success it posts code 100, which dismisses the progress
	 * dialog and opens the pay screen; on failure code 101 dismisses it and shows why.
	 */
	public void GetAlipayData(){
		StringRequest GetAlipayDataRequest = new StringRequest(
				Request.Method.POST, MyConstant.ALIPAY_DATA,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							alipay_str = response;
							JSONObject object = new JSONObject(
									alipay_str);
							// is_success and reason are read before payment_data, so when a
							// failure reply lacks payment_data the catch block below already has
							// them.
							ali_is_success = object
									.getString("is_success");
							ali_reason = object.getString("reason");
							JSONObject payment_data = object.getJSONObject("payment_data"); 
							ali_order_num = payment_data.getString("order_num");
							ali_body = payment_data.getString("body");
							ali_notify_url = payment_data.getString("notify_url");
							ali_order_name = payment_data.getString("order_name");
							ali_order_price = payment_data.getString("order_price");
							handler.sendEmptyMessage(100);
						} catch (JSONException e) {
							// 失败的回复带 is_success "0" 和 reason，没有 payment_data
							handler.obtainMessage(101, "0".equals(ali_is_success) ? ali_reason : "网络异常，请稍后再试").sendToTarget();
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.obtainMessage(101, "网络异常，请稍后再试").sendToTarget();
					}
				}) {
			@Override
			protected Map<String, String> getParams()
					throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				// param holds the JSON from GetAlipay, read when Volley builds the request body.
				map.put("param", param);
				
				return map;
			}

		};
		mQueue.add(GetAlipayDataRequest);
	}

	/**
	 * Builds the order JSON with Gson. It holds a one-entry goods list that pairs the chosen
	 * quantity with goods_id, plus the total and the payment code alipay. It reads num and price
	 * as set by the buy dialog, so it must run after the user has chosen a quantity; for example,
	 * num 2 puts goods_num "2" in the list.
	 */
	public String GetAlipay(){
		/**
		 * 创建一个列表来装num和id,因为明确知道第一次支付所以，给定变量名
		 */
		ArrayList<HashMap<String, String>> goods_list = new ArrayList<HashMap<String, String>>();
		Gson gson = new Gson();
		HashMap<String, String> hashMap = new HashMap<String,String>();
		hashMap.put("goods_num", num+"");
		hashMap.put("goods_id", goods_id);
		goods_list.add(hashMap);
		
		Alipay_Data alipay = new Alipay_Data();
		alipay.setGoods_id(goods_list);
		// The total is sent with two decimals, as the server writes order_price. For example,
		// 3 × 19.8 gives "59.40", with no float tail.
		alipay.setOrder_price(String.format("%.2f", num*price));
		alipay.setPayment_code("alipay");
		return gson.toJson(alipay);
	}
	/**
	 * 加入购物车返回的提示信息
	 */
	String addcar;
	/**
	 * Posts the favourite request on a worker thread. A parsed reply posts 44, which shows the
	 * reason text whatever is_success says. An IO error posts 6, and a reply that is not JSON
	 * posts 2. A ClientProtocolException posts nothing, so the user sees no message.
	 */
	class CollectThread extends Thread{
		@Override
		public void run() {
			super.run();
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("server_token", MyConstant.SERVER_TOKEN));
			params.add(new BasicNameValuePair("user_token", MyConstant.USER_TOKEN));
			params.add(new BasicNameValuePair("sy", "1"));
			params.add(new BasicNameValuePair("lr", "1"));
			params.add(new BasicNameValuePair("goods_type", "1"));
			params.add(new BasicNameValuePair("goods_id", goods_id));
			try {

				collect_message  = helper.HttpPost(MyConstant.SPECIAL_SELL_COLLECT, params);
				System.out.println(collect_message);
				JSONObject object  = new JSONObject(collect_message);
				collect_success  = object.getString("is_success");
				collect_reason  = object.getString("reason");
				handler.sendEmptyMessage(44);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendEmptyMessage(6);
				e.printStackTrace();
			} catch (JSONException e) {
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
		}
	}
	/**
	 * 一键分享回调类
	 */
	class OneKeyShareCallback implements PlatformActionListener {
		@SuppressLint("ShowToast")
		public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
			Log.d(getClass().getSimpleName(), res.toString());
				handler.sendEmptyMessage(2);
		}
		@SuppressLint("ShowToast")
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
			handler.sendEmptyMessage(3);
		}
		public void onCancel(Platform plat, int action) {
			handler.sendEmptyMessage(4);
		}
	}
	
	
}
