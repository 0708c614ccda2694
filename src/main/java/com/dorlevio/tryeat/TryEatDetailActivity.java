/*
 * Loads one item's details from the server by its goods_id and shows them, and lets the user apply
 * for it or praise it. onCreate binds the views and reads goods_id from the launching intent, and
 * onResume then calls TryEatDetail each time the screen is shown. TryEatDetail, Apply and Zan each
 * post the same form fields to a different endpoint. Their Volley callbacks store the parsed reply
 * in fields and send a code to handler, which updates the views or closes the screen. A successful
 * apply or praise triggers a fresh TryEatDetail, so the view shows the server's state again.
 */
package com.dorlevio.tryeat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ant.liao.GifView;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TryEatDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private TextView yuanjia,tv_is_zan,tryeat_people,tv_zan, tv_try_time, tryeat_all;
	private LinearLayout ln_back, ln_collect, ln_tryead;
	private LinearLayout zan_layout;
	private Button btn_tryeat;
	private ImageView img_detail_pc, img_zan;
	/**
	 * Screen width in pixels, used in onCreate to size the header image to full width and half
	 * that height, e.g. 1080 wide gives 540 tall.
	 */
	public int width;
	private RelativeLayout rlt_looding;
	private GifView gifView;
	private WebView webView;
	private ArrayList<HashMap<String, String>> address_list;
	private HttpClientHelper helper;
	private RequestQueue mQueue;
	private ProgressDialog progressDialog;
	/**
	 * Has no default, so it stays null until the first details reply sets it; init only runs after
	 * that reply.
	 */
	private String tryeat_number;
	private String goods_id = "";
	private String goods_image = "";
	private String goods_name = "";
	private String apply_number = "";
	private String goods_price = "";
	private String praise = "";
	private String start_time = "";
	private String end_time = "";
	/**
	 * Server flags compared as the strings "0" and "1"; the empty defaults match neither, so
	 * before the details arrive both click paths do nothing.
	 */
	private String is_tryeat = "";
	private String is_praise = "";
	private String goods_detail_url = "";
	/**
	 * Set from the apply reply's "reason", but handler case 1 reads the reply again from
	 * confirm_tryeat instead of using this.
	 */
	String apply_success;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.try_detail);
		// One queue serves all three requests made by this screen.
		mQueue = Volley.newRequestQueue(this);
		address_list = new ArrayList<HashMap<String, String>>();

		width = getWindowManager().getDefaultDisplay().getWidth();
		initLoader();

		helper = new HttpClientHelper();
		img_detail_pc = (ImageView) findViewById(R.id.img_eat_detail);
		
		tv_zan = (TextView) findViewById(R.id.tv_zan);
		tryeat_all = (TextView) findViewById(R.id.tryeat_all);
		tv_try_time = (TextView) findViewById(R.id.try_time);
		zan_layout=(LinearLayout) findViewById(R.id.zan_layout);
		
		tv_is_zan=(TextView) findViewById(R.id.tryeat_zan);
		yuanjia=(TextView) findViewById(R.id.yuanjia);
		img_zan=(ImageView) findViewById(R.id.img_zan);
		
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		btn_tryeat = (Button) findViewById(R.id.btn_tryeat);
		ln_collect = (LinearLayout) findViewById(R.id.add_collect);
		rlt_looding = (RelativeLayout) findViewById(R.id.rlt_looding);
		ln_tryead = (LinearLayout) findViewById(R.id.ln_tryead);
		tryeat_people=(TextView) findViewById(R.id.tv_applys);
		webView = (WebView) findViewById(R.id.web_desc);
		

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);

		// The cast assumes the image's parent is a RelativeLayout, and the sizes are written into
		// its existing layout params.
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) img_detail_pc
				.getLayoutParams();
		linearParams.width = width;
		linearParams.height = width / 2;
		ln_back.setOnClickListener(this);
		ln_collect.setOnClickListener(this);
		btn_tryeat.setOnClickListener(this);
		zan_layout.setOnClickListener(this);
		
		// Sent as the goods_id form field by every request, and replaced by the reply's
		// "tryeat_id" once the details load.
		goods_id = getIntent().getStringExtra("goods_id");
		
	}

	@Override
	protected void onResume() {
		// Reloading here also refreshes the flags after the user returns from the login screen
		// with a new token.
		super.onResume();
		TryEatDetail();
	}

	/**
	 * Runs only from handler case 0, after every field it reads has been filled from the details
	 * reply.
	 */
	public void init() {
		
		if(is_tryeat.equals("0")){
			btn_tryeat.setBackgroundResource(R.drawable.tryeat_button);
		}else{
			btn_tryeat.setBackgroundResource(R.drawable.selector_apply_button);
		}
		webView.loadUrl(goods_detail_url);
		imageLoader.displayImage(goods_image, img_detail_pc, dspoptions);
		// The counts are inserted as raw server strings into fixed Chinese phrases.
		tv_zan.setText("已有" + praise + "人点赞");
		tryeat_all.setText("总共"+tryeat_number+"份试吃");
		tryeat_people.setText("总共"+apply_number+"人申请");
		if (start_time != null && start_time != null) {
			tv_try_time.setText(start_time+"~"+end_time);
		}
		if (goods_price != null) {
			yuanjia.setText(goods_price);
		}
		// The praised look is only applied when the flag is "1" and is never cleared, so a reload
		// cannot switch it back.
		if(is_praise.equals("1")){
			tv_is_zan.setText("已赞");
			img_zan.setBackgroundResource(R.drawable.zan);
		}
		// Sets the same background as the branch above and also changes the label, so an applied
		// item shows both.
		if(is_tryeat.equals("1")){
			btn_tryeat.setText("已申请");
			btn_tryeat.setBackgroundResource(R.drawable.selector_apply_button);
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:

			finish();
			break;
		case R.id.zan_layout:
			// Praising needs a token of at least 10 characters and an unpraised item; an already
			// praised item does nothing on click.
			if(MyConstant.USER_TOKEN.length()>=10&&MyConstant.USER_TOKEN!=null){
				if(is_praise.equals("0")){
					Zan();
				}
				
			}else{
				openActivity(Login_Activity.class);
			}
			break;
		case R.id.btn_tryeat:
			// Applying uses a 5 character token threshold, so a token of 5 to 9 characters can
			// apply but is sent to login for praising.
			if(MyConstant.USER_TOKEN.length()<5){
				openActivity(Login_Activity.class);
			}else{
				if(is_tryeat.equals("0")){
				// The dialog stays up until handler case 1 or 2 dismisses it, and tapping outside
				// cannot close it.
				progressDialog = new ProgressDialog(this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("正在提交申请...");
                progressDialog.show();
					Apply();
				}
			}

			break;
		default:
			break;
		}
	}

	String tryeat_detail;

	/**
	 * Posts the form fields to the details endpoint. If the reply is not JSON, or lacks "result"
	 * or any one of the twelve keys, the JSONException path sends 50 and the screen closes. A
	 * network error does the same.
	 */
	public void TryEatDetail() {

		StringRequest detailRequest = new StringRequest(Method.POST,
				 MyConstant.TRYEAT_DETAIL,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
						
							tryeat_detail = arg0;
						
							JSONObject jsonObject = new JSONObject(tryeat_detail);
							// All item fields are read from the nested "result" object, not from
							// the top level.
							JSONObject getdataObject=jsonObject.getJSONObject("result");
							 goods_id = getdataObject.getString("tryeat_id");
							 goods_image = getdataObject.getString("image");
							 goods_name = getdataObject.getString("tryeat_name");
							 goods_detail_url = getdataObject.getString("tryeat_detail_url");
							 tryeat_number = getdataObject.getString("tryeat_number");
							 goods_price = getdataObject.getString("price");
							 praise = getdataObject.getString("praise");
						     start_time = getdataObject.getString("start_time");
							 end_time = getdataObject.getString("end_time");
							 is_tryeat = getdataObject.getString("is_tryeat");
							 is_praise = getdataObject.getString("is_praise");
							 apply_number=getdataObject.getString("apply_number");
							 // Fields are stored before the message is sent, so init reads the
							 // complete reply when case 0 runs.
							 handler.sendEmptyMessage(0);
							
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(50);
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
				map.put("sy","1");
				map.put("lr", "1");
				map.put("goods_id", goods_id);
				
				return map;
			}
		};
		mQueue.add(detailRequest);
	}

	String confirm_tryeat;
	/**
	 * Posts the apply request. The raw reply is kept in confirm_tryeat because handler case 1
	 * parses it again; a reply without "reason" goes to case 2 instead.
	 */
	public void Apply() {

		StringRequest applyRequest = new StringRequest(Method.POST,
				MyConstant.CONFIRM_TRYEAR,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
						
							confirm_tryeat = arg0;
							JSONObject jsonObject = new JSONObject(confirm_tryeat);
							apply_success = jsonObject.getString("reason");
							handler.sendEmptyMessage(1);
							
						} catch (JSONException e) {
							e.printStackTrace();
							
							handler.sendEmptyMessage(2);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

						handler.sendEmptyMessage(2);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy","1");
				map.put("lr", "1");
				map.put("goods_id", goods_id);
				
				return map;
			}
		};
		mQueue.add(applyRequest);
	}
	String confirm_num,reason,try_success;
	
	/**
	 * Message codes: 0 means the details arrived and the view is filled, 1 means the apply reply
	 * arrived, 2 means the apply failed, 5 means a praise succeeded so the details are reloaded,
	 * 3 and 44 mean a praise failed, and 50 means loading the details failed so the screen closes.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				
				rlt_looding.setVisibility(View.GONE);
				ln_tryead.setVisibility(View.VISIBLE);
				init();
				
				break;
			case 1:
				// Dismisses the dialog that onClick opened before calling Apply.
				progressDialog.dismiss();
			
				try {
					// "reason" is read before "is_success". If only "is_success" is missing, the
					// message is still set but the reload is skipped. If the parse fails first,
					// the dialog shows the previous message, or none.
					JSONObject jsonObject = new JSONObject(confirm_tryeat);
					confirm_num = jsonObject.getString("reason");
					try_success = jsonObject.getString("is_success");
					TryEatDetail();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 new AlertDialog.Builder(TryEatDetailActivity.this)
	                .setTitle("提示信息")
	                .setMessage(confirm_num)
	                .setPositiveButton("确定", null).show();
				
				break;
			case 2:
				progressDialog.dismiss();
				showToast("网络异常，请稍后再试");
				break;
			case 3:
			case 44:
				showToast("网络异常，请稍后再试");
				break;
			// Any failure to load the details closes the screen rather than showing a partial
			// view.
			case 50:
				finish();
				break;
			case 5:
				TryEatDetail();
				
				break;
				
			default:
				break;
			}
		}
	};
	/**
	 * Posts the praise request. Any JSON reply with a "reason" key counts as success and sends 5,
	 * which reloads the details so is_praise comes back from the server.
	 */
	public void Zan() {

		StringRequest praiseRequest = new StringRequest(Method.POST,
				MyConstant.TREAT_PRAIS,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
							
							JSONObject jsonObject = new JSONObject(arg0);
							reason = jsonObject.getString("reason");
							handler.sendEmptyMessage(5);
							
						} catch (JSONException e) {
							handler.sendEmptyMessage(3);
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

						handler.sendEmptyMessage(44);
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy","1");
				map.put("lr", "1");
				map.put("goods_id", goods_id);
				
				return map;
			}
		};
		mQueue.add(praiseRequest);
	}

}
