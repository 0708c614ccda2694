/*
 * Collects a delivery address (name, phone, street detail, an area and a default flag) and posts
 * it to the server. On creation it requests the area list by POST and appends the entries to the
 * address list. Tapping the area field opens a dialog whose adapter reads that list, and tapping a
 * row stores the area id in select_id. An area can also arrive through onActivityResult.
 * Submitting checks the fields, then Address() posts the form, and on a parsed response the
 * handler toasts the server's reason and closes the activity.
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
import com.android.volley.Request.Method;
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

public class Add_Mydress extends BaseActivity implements View.OnClickListener {
	private LinearLayout ln_back;
	private TextView tv_myarear;
	private Button button;
	String strAdress;
	private RequestQueue mQueue;
	/**
	 * Area entries, each a map with keys area_name and area_id, appended in response order by
	 * GetAdress and read by position in the dialog adapter.
	 */
	private ArrayList<HashMap<String, String>> address;
	/**
	 * The area dialog from the latest tap on the area field; a row click in its list dismisses it.
	 */
	private Dialog builder;
	private EditText edt_addres;
	private EditText edt_phone, edt_name;
	private String message;// 返回的json数据
	private CheckBox checkBox;
	private String defalut = "0"; //0为非默认，1为默认

	@Override
	@SuppressLint("CutPasteId")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_adddress);
		mQueue = Volley.newRequestQueue(this);
		address = new ArrayList<HashMap<String, String>>();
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
				} else {
					defalut = "0";
				}
			}
		});

		button.setOnClickListener(this);
		tv_myarear.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		// The area list is requested once per creation. The dialog shows whatever has arrived by
		// then, and the list is empty if the response is still pending or failed (a network
		// failure is toasted).
		GetAdress();
	}

	/**
	 * Queues a POST to MY_ADDRESS. The response is read as an object with an "address" array, and
	 * each element's area_name and area_id are appended to address. A JSON error partway through
	 * stops parsing but keeps the entries already added. Entries are appended, never cleared, so
	 * each call adds to the list.
	 */
	public void GetAdress() {

		StringRequest areaRequest = new StringRequest(Method.POST,
				MyConstant.MY_ADDRESS, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {

							strAdress = response;
							JSONObject jsonObject = new JSONObject(strAdress);
							JSONArray address_array = jsonObject
									.getJSONArray("address");
							for (int i = 0; i < address_array.length(); i++) {
								JSONObject ad_obj = address_array
										.getJSONObject(i);
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("area_name",
										ad_obj.getString("area_name"));
								hashMap.put("area_id",
										ad_obj.getString("area_id"));
								address.add(hashMap);

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("网络异常，请稍后再试");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> map = new HashMap<String, String>();
				map.put("area_id", "张三是逗B");
				return map;
			}

		};

		mQueue.add(areaRequest);
	}

	/**
	 * The area id sent as area_id_one. It stays null until an area is chosen, and a null value
	 * blocks submission in onClick.
	 */
	String select_adress;
	String select_id;
	String one;
	String two;
	String three;
	String arr[] = new String[3];

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 0 with data are used. detail_id holds three
		// comma-separated ids, or two for a city without districts.
		if (requestCode == 0 && data != null) {
			select_adress = data.getStringExtra("detail_area");
			select_id = data.getStringExtra("detail_id");
			arr = select_id.split(",");
			one = arr[0];
			two = arr[1];
			// For example, "11,22,33" gives one "11", two "22", three "33", while "11,22" leaves
			// three as "".
			three = arr.length > 2 ? arr[2] : "";
			tv_myarear.setText(select_adress);

		}
	}

	/**
	 * Queues a POST to ADD_ADRESS with the tokens, select_id, the three text fields and
	 * is_default. Volley calls getParams when it builds the body, so the fields are read at that
	 * time rather than at the tap.
	 */
	public void Address() {

		// 添加收货地址接口
		StringRequest addRequest = new StringRequest(Method.POST,
				MyConstant.ADD_ADRESS, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// message first holds the raw body and is then overwritten with the
							// "reason" field that the handler shows.
							message = response;
							JSONObject jsonObject = new JSONObject(message);
							message = jsonObject.getString("reason");
							// message must be set before this send, because the handler reads the
							// field. If "reason" is missing or the body isn't JSON, the exception
							// is caught before this line, so nothing is toasted and the activity
							// stays open.
							handler.sendEmptyMessage(0);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("网络异常，请稍后再试");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {

				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("area_id_one", select_id);
				map.put("area_id_two", "");
				map.put("area_id_three", "");
				map.put("truename", edt_name.getText().toString());
				map.put("address_detail", edt_addres.getText().toString());
				map.put("mobile", edt_phone.getText().toString());
				map.put("is_default", defalut);
				return map;
			}

		};

		mQueue.add(addRequest);
	}

	/**
	 * Any message toasts the current message text and finishes the activity, whatever its what
	 * value.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			showToast(message);
			Add_Mydress.this.finish();
		};
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case com.dorlevio.youpinyouke.R.id.ln_back:
			finish();
			break;
		case com.dorlevio.youpinyouke.R.id.edit_chooseare:
			// Each tap builds a new dialog and a new adapter over the current address list, so
			// areas that arrive after this point are not shown in this dialog.
			builder = new Dialog(this);
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(com.dorlevio.youpinyouke.R.layout.dialog_listview, null);

			ListView listView = (ListView) view.findViewById(com.dorlevio.youpinyouke.R.id.lv_dialog);
			listView.setAdapter(new MyListAddressAdapter());
			builder.setContentView(view);
			builder.setTitle("请选择您的地址");
			builder.show();
			break;
		case com.dorlevio.youpinyouke.R.id.btn_addadrres:
			String myname=edt_name.getText().toString();
			String myaddress=edt_addres.getText().toString();
			String myphone=edt_phone.getText().toString();
			// Submission needs a non-empty name, a detail of at least 3 characters, a phone of
			// exactly 11 characters and a chosen area.
			if(myname.length()>0 && myaddress.length()>=3 &&myphone.length()==11 && select_id!=null){
			Address();
			}else{
				// Each failed rule adds its hint, separated by a full-width comma after the first.
				// For example, an empty name and a 10-character phone give the name hint, a comma,
				// then the phone hint.
				String string="";
				if(myname.length()==0){
					string=string+"请填写您的姓名";
				}
				if(myaddress.length()<3){
					if(string.length()==0){
						string=string+"请正确填写您的收货地址";
					}else{
						string=string+"，请正确填写您的收货地址";
					}
				}
				if(myphone.length()!=11){
					if(string.length()==0){
						string=string+"请正确填写您的电话号码";
					}else{
					string=string+"，请正确填写您的电话号码";
					}
				}
				// The area hint is added when select_id is null or empty.
				if(select_id==null || select_id.length()==0){
					if(string.length()==0){
						string=string+"请选择您所在区域";
					}else{
						string=string+"，请选择您所在区域";
					}
				}
				
				Toast.makeText(Add_Mydress.this, string, Toast.LENGTH_LONG).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Rows map one-to-one to entries of address by position. getItem and getItemId return null and
	 * 0, so the row data reaches the screen only through getView.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled convertView is reused, but its text and click listener are set again on
			// every call, so the row reflects its current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(Add_Mydress.this).inflate(
						com.dorlevio.youpinyouke.R.layout.rlt_tv, null);
			}
			TextView tView = (TextView) convertView.findViewById(com.dorlevio.youpinyouke.R.id.kouwei);
			tView.setText((address.get(position).get("area_name")));
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tv_myarear.setText((address.get(position).get("area_name")));
					// Stores the chosen area id for Address(), then closes the dialog that hosts
					// this list.
					select_id = address.get(position).get("area_id");
					builder.dismiss();
				}
			});
			return convertView;
		}
	}

}
