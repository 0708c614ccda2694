/*
 * Collects a tasting review of one product and posts it to the server. The intent extras supply
 * the product's name, price, id, image and a JSON array of flavour tags. Button clicks fill the
 * shared string fields taste, price, pack and othe, and highlight the chosen button in each group.
 * The confirm button checks those fields, then calls SendMessage(), which posts them and shows the
 * server's "reason" text through handler as a toast. kouwei_list is filled in onCreate and later
 * read by both the confirm check and the tag dialog's adapter.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.io.IOException;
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

public class MyTryEatComentActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * The taste buttons and the price buttons each act as a single-choice group, as do the three
	 * pack buttons; btn_other opens the flavour-tag dialog and btn_sure submits.
	 */
	private Button btn_meiwei,btn_yiban,btn_heshi,btn_piangao
					,btn_xihuanfengge,btn_xihuantuan,btn_tuanyiban,btn_sure ,btn_buhaochi,btn_other;
	private ImageView img_goods; 
	private TextView tv_name,tv_price;
	private LinearLayout ln_back,ln_kouwei;
	/**
	 * These default to "" so the equals("") checks on confirm treat an untouched choice as
	 * missing; onCreate then overwrites meat_id, price, name, goods_attr and type from the intent.
	 */
	private String meat_id="",taste="",price="",pack="",othe="",img_url,name="",goods_attr="",type="";
	private ArrayList<String> kouwei_list;
	/**
	 * Written by the network callback or the worker thread, then read by handler when it shows the
	 * toast.
	 */
	String reason;
	/**
	 * Created on the main thread during construction, so handleMessage runs there and may show a
	 * toast even when the message comes from a background thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			showToast(reason);
		};
	};
	/**
	 * A single Dialog reused for each opening of the flavour-tag picker; the adapter dismisses it
	 * after a pick.
	 */
	Dialog builder;
	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_tryeatcomment);
		initLoader();
		builder = new Dialog(this);
		kouwei_list= new ArrayList<String>();
		img_goods = (ImageView) findViewById(R.id.img_good);
		
		btn_meiwei = (Button) findViewById(R.id.try_meiwei);
		btn_yiban = (Button) findViewById(R.id.try_yiban);
		btn_heshi = (Button) findViewById(R.id.heshi);
		btn_piangao = (Button) findViewById(R.id.piangao);
		btn_xihuanfengge = (Button) findViewById(R.id.xihuanfengge);
		btn_xihuantuan = (Button) findViewById(R.id.xihuantuan);
		btn_tuanyiban = (Button) findViewById(R.id.tuanyiban);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		btn_other = (Button) findViewById(R.id.btn_other);
		btn_buhaochi = (Button) findViewById(R.id.buhaochi);
		
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		tv_name = (TextView) findViewById(R.id.mytryeat_goodname);
		tv_price = (TextView) findViewById(R.id.mytryeat_goodprice);
		ln_kouwei=(LinearLayout) findViewById(R.id.ln_kouwei);
		btn_meiwei.setOnClickListener(this);
		btn_yiban.setOnClickListener(this);
		btn_heshi.setOnClickListener(this);
		btn_buhaochi.setOnClickListener(this);
		btn_piangao.setOnClickListener(this);
		btn_xihuanfengge.setOnClickListener(this);
		btn_xihuantuan.setOnClickListener(this);
		btn_tuanyiban.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		btn_other.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		
		// price starts as the product's list price and is later replaced by the text of the price
		// button the user taps.
		price = getIntent().getStringExtra("goods_price");
		name = getIntent().getStringExtra("goods_name");
		meat_id = getIntent().getStringExtra("meat_id");
		img_url = getIntent().getStringExtra("url");
		goods_attr=getIntent().getStringExtra("goods_attr");
		type=getIntent().getStringExtra("type");
		tv_name.setText(name);
		tv_price.setText("原价：￥"+price);
		// A parse failure is thrown by the JSONArray constructor before any element is added, so
		// bad JSON leaves the list empty and the flavour row is hidden below.
		if(goods_attr!=null && !goods_attr.equals("")){
			try {
				JSONArray jsonArray=new JSONArray(goods_attr);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each element is stored as its string form, so non-string entries are kept as
					// their JSON text.
					kouwei_list.add(jsonArray.get(i).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// With no tags there is nothing to pick, and the confirm check then skips the tag
		// requirement.
		if (kouwei_list.size()==0) {
			ln_kouwei.setVisibility(View.GONE);
		}
		imageLoader.displayImage(img_url, img_goods, dspoptions);
	}
	public void SendMessage(){
		// A new request queue is built on every send rather than shared across calls.
		RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		StringRequest sRequest = new StringRequest(Request.Method.POST, MyConstant.USER_RETURN, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				try {
					// reason first holds the raw body; it is replaced by the "reason" field, and
					// the toast is only sent if both parse steps succeed.
					reason = arg0;
					JSONObject jsObject = new JSONObject(reason);
					reason = jsObject.getString("reason");
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// Network failures and JSON errors produce no toast, so the user sees nothing in those
			// cases.
			@Override
			public void onErrorResponse(VolleyError arg0) {
				
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> param = new HashMap<String, String>();
				param.put("server_token", MyConstant.SERVER_TOKEN);
  				param.put("user_token", MyConstant.USER_TOKEN);
  				param.put("sy", "1");
  				param.put("lr", "1");
				param.put("meat_id", meat_id);
				param.put("taste", taste);
				param.put("price", price);
				param.put("package", pack);
				param.put("other", othe);
				return param;
			}
		};
		mRequestQueue.add(sRequest);
	}
	/**
	 * Posts the same nine parameters as SendMessage(), but synchronously through helper.HttpPost
	 * on its own thread, and returns the result through handler because a worker thread cannot
	 * touch the UI.
	 */
	class GetMessage extends Thread{
		@Override
		public void run() {
			super.run();
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("server_token", MyConstant.SERVER_TOKEN));
			param.add(new BasicNameValuePair("user_token", MyConstant.USER_TOKEN));
			param.add(new BasicNameValuePair("sy", "1"));
			param.add(new BasicNameValuePair("lr", "1"));
			param.add(new BasicNameValuePair("meat_id", meat_id));
			param.add(new BasicNameValuePair("taste", taste));
			param.add(new BasicNameValuePair("price", price));
			param.add(new BasicNameValuePair("package", pack));
			param.add(new BasicNameValuePair("other", othe));
			try {
				reason = helper.HttpPost(MyConstant.USER_RETURN, param);
				JSONObject jsObject = new JSONObject(reason);
				reason = jsObject.getString("reason");
				handler.sendEmptyMessage(0);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			finish();
			break;
		case R.id.try_meiwei:
			// Each taste pick stores the button's own label and repaints all three taste buttons,
			// so exactly one of them shows as selected.
			taste = btn_meiwei.getText().toString();
			btn_meiwei.setTextColor(Color.parseColor("#ffffff"));
			btn_meiwei.setBackgroundResource(R.drawable.tryeat_button);
			btn_yiban.setTextColor(Color.parseColor("#b5b7b8"));
			btn_yiban.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_buhaochi.setTextColor(Color.parseColor("#b5b7b8"));
			btn_buhaochi.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			break;
		case R.id.try_yiban:
			taste = btn_yiban.getText().toString();
			btn_meiwei.setTextColor(Color.parseColor("#b5b7b8"));
			btn_meiwei.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_yiban.setTextColor(Color.parseColor("#ffffff"));
			btn_yiban.setBackgroundResource(R.drawable.tryeat_button);
			btn_buhaochi.setTextColor(Color.parseColor("#b5b7b8"));
			btn_buhaochi.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			break;
		case R.id.buhaochi:
			taste = btn_buhaochi.getText().toString();
			btn_meiwei.setTextColor(Color.parseColor("#b5b7b8"));
			btn_meiwei.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_yiban.setTextColor(Color.parseColor("#b5b7b8"));
			btn_yiban.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_buhaochi.setTextColor(Color.parseColor("#ffffff"));
			btn_buhaochi.setBackgroundResource(R.drawable.tryeat_button);
			break;
		case R.id.heshi:
			// Choosing a price button replaces the list price loaded from the intent with that
			// button's label.
			price = btn_heshi.getText().toString();
			btn_piangao.setTextColor(Color.parseColor("#b5b7b8"));
			btn_piangao.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_heshi.setTextColor(Color.parseColor("#ffffff"));
			btn_heshi.setBackgroundResource(R.drawable.tryeat_button);
			break;
		case R.id.piangao:
			price =btn_piangao.getText().toString();
			btn_heshi.setTextColor(Color.parseColor("#b5b7b8"));
			btn_heshi.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
			btn_piangao.setTextColor(Color.parseColor("#ffffff"));
			btn_piangao.setBackgroundResource(R.drawable.tryeat_button);
			break;
		case R.id.xihuanfengge:
			// Unlike taste and price, pack stores a fixed word instead of the button text;
			// setBtn() greys all three pack buttons before the chosen one is highlighted.
			pack = "很好";
			setBtn();
			btn_xihuanfengge.setTextColor(Color.parseColor("#ffffff"));
			btn_xihuanfengge.setBackgroundResource(R.drawable.tryeat_button);
			break;
		case R.id.xihuantuan:
			pack = "一般";
			setBtn();
			btn_xihuantuan.setTextColor(Color.parseColor("#ffffff"));
			btn_xihuantuan.setBackgroundResource(R.drawable.tryeat_button);
			
			break;
		case R.id.tuanyiban:
			pack = "不喜欢";
			setBtn();
			btn_tuanyiban.setTextColor(Color.parseColor("#ffffff"));
			btn_tuanyiban.setBackgroundResource(R.drawable.tryeat_button);
			
			break;
		case R.id.btn_other:
			// The list is inflated again on every tap, so the dialog always reflects the current
			// kouwei_list.
			View view=LayoutInflater.from(this).inflate(R.layout.dialog_listview, null);
			ListView listView=(ListView) view.findViewById(R.id.lv_dialog);
			listView.setAdapter(new MyListAdapter());
			builder.setContentView(view);
			builder.setTitle("请选择味道");
			builder.show();
			break;
		case R.id.btn_sure:
			// 有味道标签
			boolean hastype=false;
			// A comment on the product is complete only if a flavour tag has been picked from the
			// dialog, and only when the product has flavour tags. With no tags, hastype stays
			// false and the outer else sends anyway.
			if(kouwei_list.size()==0){
				hastype=false;
			}else if(!othe.equals("")){
				hastype=true;
			}
			// Worked case: with two tags, taste, price and pack set, and othe still "", hastype is
			// false and the toast is shown. Once a tag is picked, othe is non-empty and the review
			// is sent. With no tags and the three fields set, the last branch sends directly.
			// Because price begins as the intent's list price, the price check passes before any
			// price button is pressed if that extra was non-empty.
			if(taste.equals("")||price.equals("")||pack.equals("")){
				showToast("全都要评价哦");
			}else if(kouwei_list.size()!=0){
				if(hastype){
					SendMessage();
				}else{
					showToast("全都要评价哦");
				}
			}else{
				SendMessage();
			}
				
			break;
		default:
			break;
		}
	}
	/**
	 * Resets the three pack buttons to the unselected look; callers then highlight the one that
	 * was tapped.
	 */
	public void setBtn(){
		btn_xihuanfengge.setTextColor(Color.parseColor("#b5b7b8"));
		btn_xihuanfengge.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
		btn_xihuantuan.setTextColor(Color.parseColor("#b5b7b8"));
		btn_xihuantuan.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
		btn_tuanyiban.setTextColor(Color.parseColor("#b5b7b8"));
		btn_tuanyiban.setBackgroundResource(R.drawable.btn_tryeat_coment_shape);
	}
	/**
	 * Shows each flavour tag as one row; the rows only display text, so getItem and getItemId
	 * return placeholders.
	 */
	class MyListAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return kouwei_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the text and the click listener are set on every bind to match
			// the current position.
			if(convertView == null) {
				convertView = LayoutInflater.from(MyTryEatComentActivity.this).inflate(R.layout.rlt_tv, null);
			}
			TextView tView=(TextView) convertView.findViewById(R.id.kouwei);
			tView.setText(kouwei_list.get(position));
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The chosen tag is stored in othe, which is posted as "other". Because othe
					// is no longer empty, the btn_sure check passes.
					othe=kouwei_list.get(position);
					btn_other.setText(othe);
					btn_other.setTextColor(Color.parseColor("#ffffff"));
					btn_other.setBackgroundResource(R.drawable.tryeat_button);
					builder.dismiss();
				}
			});
			return convertView;
		}
		
	}
}
