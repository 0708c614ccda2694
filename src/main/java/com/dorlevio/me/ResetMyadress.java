/*
 * Lets the user edit a saved delivery address that arrives through the Intent extras. onCreate
 * fills the form from those extras and posts one request to MY_ADDRESS, which fills the area list
 * that backs a picker dialog. Tapping a dialog row sets select_id and the shown area text. The
 * save button checks the form and posts everything to CHANGE_ADRESS; a parsed reply is passed to
 * the Handler, which shows the server's text and closes the screen. canRun keeps only one save in
 * flight at a time.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ant.liao.R;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetMyadress extends BaseActivity implements View.OnClickListener{
	/**
	 * select_id is the single area id sent as area_id_one; it starts as the id passed in and is
	 * replaced when the user taps a row in the area dialog.
	 */
	String one,two,three,select_adress,select_id;
	private RequestQueue mQueue;
	/**
	 * Rows appended by the GetMyArea response and read by MyListAddressAdapter, each map holding
	 * "area_name" and "area_id".
	 */
	private ArrayList<HashMap<String, String>> address;
	private EditText  edt_addres,edt_phone,edt_name;
	private Button  button;
	private Dialog builder;
	private CheckBox checkBox;
	private String mobile;
	private String true_name;
	private TextView activity_tittle_tv,tv_myarear;
	private LinearLayout ln_back;
	private String address_detail;
	private String address_info;
	private String address_id;
	private String area_id_one;
	private String member_id;
	private String defalut = "0";
	String strAddress;
	private String message;
	/**
	 * Cleared when a save is sent and set again by its error listener or a JSON failure; a
	 * successful reply closes the screen instead.
	 */
	private boolean canRun = true;
	@SuppressLint("CutPasteId")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_adddress);
		mQueue = Volley.newRequestQueue(this);
		//获取传值
		Intent intent = getIntent();
		 // The extras must be read before init(), because init() copies them into the form fields
		 // and the checkbox.
		 address_id = intent.getStringExtra("address_id");
		 member_id = intent.getStringExtra("member_id");
		 true_name = intent.getStringExtra("true_name");
		 mobile = intent.getStringExtra("mobile");
		 address_info = intent.getStringExtra("address_info");
		 address_detail = intent.getStringExtra("address_detail");
		 area_id_one = intent.getStringExtra("area_id_one");
		 select_id= area_id_one;
		 defalut = intent.getStringExtra("is_default");
		
		 init();
		 
		 // An address that is already the default gets its checkbox checked by init() and then
		 // locked, so is_default stays "1" on save.
		 if (defalut.equals("1")) {
			checkBox.setEnabled(false);
		}
		 
		 //所在区域
		 address = new ArrayList<HashMap<String, String>>();
		 
		 GetMyArea();
	

	}
	private void init() {
		activity_tittle_tv = (TextView) findViewById(com.dorlevio.youpinyouke.R.id.activity_tittle_tv);
		tv_myarear = (TextView) findViewById(com.dorlevio.youpinyouke.R.id.edit_chooseare);
		ln_back = (LinearLayout) findViewById(com.dorlevio.youpinyouke.R.id.ln_back);
		button = (Button) findViewById(com.dorlevio.youpinyouke.R.id.btn_addadrres);
		edt_addres = (EditText) findViewById(com.dorlevio.youpinyouke.R.id.edit_detail);
		edt_phone = (EditText) findViewById(com.dorlevio.youpinyouke.R.id.edit_phone);
		edt_name = (EditText) findViewById(com.dorlevio.youpinyouke.R.id.edt_name);
		checkBox = (CheckBox) findViewById(com.dorlevio.youpinyouke.R.id.CheckBox);
		
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					defalut = "1";
				}else {
					defalut = "0";
				}
			}
		});
		
		if (defalut.equals("1")) {
			checkBox.setChecked(true);
		}
		// 页头文字赋值
		activity_tittle_tv.setText("修改地址");
		// 控件赋值
		tv_myarear.setText(address_info);
		edt_addres.setText(address_detail);
		edt_phone.setText(mobile);
		edt_name.setText(true_name);
		button.setOnClickListener(this);
		tv_myarear.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		
}
	//省市县
	public void GetMyArea() {

		// Posts to MY_ADDRESS and expects a JSON object with an "address" array; each element's
		// area_name and area_id become one row. Rows parsed before a JSONException stay in the
		// list. Each call appends rather than clearing.
		StringRequest areaRequest = new StringRequest(Request.Method.POST,
				MyConstant.MY_ADDRESS, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {

							strAddress = response;
							JSONArray address_array = new JSONObject(strAddress).getJSONArray("address");
							for (int i = 0; i < address_array.length(); i++) {
								JSONObject ad_obj = address_array.getJSONObject(i);
								HashMap<String, String> hashMap  = new HashMap<String, String>() ;
								hashMap.put("area_name", ad_obj.getString("area_name"));
								hashMap.put("area_id", ad_obj.getString("area_id"));
								address.add(hashMap);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network error only a toast is shown; the list stays empty, so the
						// area dialog opens with no rows (getCount returns 0).
						showToast("网络异常，请稍后再试");
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("area_id", "\u664f\u70e6\u662f\u9017B");
				return map;
			}
		};
		// 将请求加入队列
		mQueue.add(areaRequest);

	}
	/**
	 * Shows the server's "reason" text, stored in message by the save listener, and then closes
	 * the screen.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
		   showToast(message);
		   finish();
		   };
		};
	//修改地址
		public void ResSetMyAdress() {

			// getParams runs when Volley builds the request body, so it reads the form fields as
			// they are at sending time, not when the button was pressed.
			StringRequest changeRequest = new StringRequest(Request.Method.POST,
					MyConstant.CHANGE_ADRESS, new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							try {
							    message = response;
								JSONObject obj = new JSONObject(message);
								// The server's "reason" text becomes the toast; if the reply is
								// not JSON or lacks "reason", nothing is shown and the screen
								// stays open for another try.
								message = obj.getString("reason");
								handler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();
								canRun = true;
							}
							
					}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							canRun = true;
							showToast("网络异常，请稍后再试");
						}
					}) {

				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("server_token", MyConstant.SERVER_TOKEN);
					map.put("user_token", MyConstant.USER_TOKEN);
					// Only one area level is sent: select_id goes as level one and the other two
					// levels are sent empty.
					map.put("area_id_one", select_id);
					map.put("area_id_two", "");
					map.put("area_id_three", "");
					map.put("truename", edt_name.getText().toString());
					map.put("mobile", edt_phone.getText().toString());
					map.put("address_id", address_id);
					map.put("is_default", defalut);
					// address_info is the text currently in the area view, which is either the
					// passed value or the name of the last tapped dialog row.
					map.put("address_info", tv_myarear.getText().toString());
					map.put("address_detail", edt_addres.getText().toString());
					map.put("sy", "1");
					map.put("lr", "1");
					return map;
				}
			};
			// 将请求加入队列
			mQueue.add(changeRequest);

		}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case com.dorlevio.youpinyouke.R.id.ln_back:
			finish();
			break;
		case com.dorlevio.youpinyouke.R.id.edit_chooseare:

			// A new dialog is made on every tap; builder keeps the latest one so that a row click
			// can dismiss it.
			builder = new Dialog(ResetMyadress.this);
			View view = LayoutInflater.from(ResetMyadress.this).inflate(
					com.dorlevio.youpinyouke.R.layout.dialog_listview, null);
			ListView listView = (ListView) view.findViewById(com.dorlevio.youpinyouke.R.id.lv_dialog);
			listView.setAdapter(new MyListAddressAdapter());
			builder.setContentView(view);

			builder.setTitle("请选择您的地址");
			builder.show();

			break;
		// A save needs a non-empty name, a detail address of at least 3 characters, a phone of
		// exactly 11 characters and a non-null select_id; otherwise no request is sent.
		case com.dorlevio.youpinyouke.R.id.btn_addadrres:
			// 获取收获人
			String myname = edt_name.getText().toString();
			// 获取收货地址
			String myaddress = edt_addres.getText().toString();
			// 获取电话号码
			String myphone = edt_phone.getText().toString();
			// 如果不为空

			if (myname.length() > 0 && myaddress.length() >= 3 && myphone.length() == 11 && select_id != null) {

				// canRun keeps a second save from being sent while one is running; a failed save
				// sets it again.
				if (canRun) {
					canRun = false;
					ResSetMyAdress();
				}

			} else {
				// Each failed rule appends its hint, with a "，" separator only after the first
				// one; for example, an empty name and a 10-digit phone give the name hint, then
				// "，", then the phone hint.
				String string = "";
				if (myname.length() == 0) {
					string +="请填写您的姓名";
				}
				if (myaddress.length() < 3) {
					if (string.length()==0) {
						string += "请正确填写您的收货地址";
					}else {
						string +="，请正确填写您的收货地址";
					}
				}
				if (myphone.length() != 11) {
					if (string.length() == 0) {
						string += "请正确填写您的电话号码";
					}else {
						string +="，请正确填写您的电话号码";
					}
				}
				if (select_id == null || select_id.length()==0) {
					if (string.length()==0) {
						string += "请选择您所在区域";
					}else {
						string +="，请选择您所在区域";
					}
				}
				Toast.makeText(this, string, Toast.LENGTH_LONG).show();
			}
			break;

		}
	}
	/**
	 * Lists the rows in address for the area dialog. getItem and getItemId are not used for
	 * selection; each row's click listener does the work.
	 */
	class MyListAddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return address.size();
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
			// Reused row views get a fresh click listener on each bind, so a tap always acts on
			// the row's current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(ResetMyadress.this).inflate(
						com.dorlevio.youpinyouke.R.layout.rlt_tv, null);
			}
			TextView tView = (TextView) convertView.findViewById(com.dorlevio.youpinyouke.R.id.kouwei);
			tView.setText(address.get(position).get("area_name"));

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Updates both values that a save sends: the shown area name (sent as
					// address_info) and select_id (sent as area_id_one).
					tv_myarear.setText(address.get(position).get("area_name"));
					select_id = address.get(position).get("area_id");
					builder.dismiss();
				}
			});

			return convertView;
		}

	}

}
