/*
 * Lists the user's point records, one row per entry, with goods image, name, quantity, time and
 * the points gained or spent. GetScord runs once from onCreate and posts the tokens to
 * MyConstant.MY_POINT. It appends each result entry to list_point and that entry's image address
 * to urls, and the two lists stay parallel by index. After each appended entry, the handler sets
 * MyPointAdapter on the list, so rows are drawn from the records read so far.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPointActivity extends BaseActivity {
	private LinearLayout ln_back;
	private ListView listView;
	/**
	 * Each map holds one record's fields as strings; urls.get(i) is the image for
	 * list_point.get(i).
	 */
	private ArrayList<HashMap<String, String>> list_point = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> urls = new ArrayList<String>();
	private RequestQueue mQueue;
	private MyPointAdapter adapter;
	public String point_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_mypoint);
		mQueue = Volley.newRequestQueue(this);
		listView = (ListView) findViewById(R.id.mypoint_list);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new MyPointAdapter();
		// This is the only call, so points load once per activity creation; the lists start empty
		// in a new activity and are appended to, not cleared.
		GetScord();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listView.setAdapter(adapter);
				break;
			}
		}
	};

	public void GetScord() {
		StringRequest GetScordRequest = new StringRequest(Method.POST, MyConstant.MY_POINT, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				try {
					point_msg = arg0;
					JSONObject object = new JSONObject(point_msg);
					JSONArray array = object.getJSONArray("result");
					// Entries appended before a JSONException stay in the lists; the exception is
					// only printed, and the user gets no message.
					for (int i = 0; i < array.length(); i++) {
						JSONObject array_object = array.getJSONObject(i);
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("point_id", array_object.getString("point_id"));
						hashMap.put("goods_id", array_object.getString("goods_id"));
						hashMap.put("sum_point", array_object.getString("sum_point"));
						hashMap.put("minus_point", array_object.getString("minus_point"));
						hashMap.put("goods_name", array_object.getString("goods_name"));
						hashMap.put("buy_number", array_object.getString("buy_number"));
						hashMap.put("spending_time", array_object.getString("spending_time"));
						list_point.add(hashMap);
						urls.add(array_object.getString("goods_image"));
						// Sent once per entry, so the adapter is re-set after each record; with an
						// empty result no message is sent and the list never gets an adapter.
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				return map;
			}
		};
		mQueue.add(GetScordRequest);
	}

	class MyPointAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_point.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// All rows share one layout, so a recycled convertView is reused and every field is
			// rewritten below.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyPointActivity.this).inflate(R.layout.item_mypoint, null);

			}
			TextView tv_time = (TextView) convertView.findViewById(R.id.tv_collect_time);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_good_name);
			TextView tv_point = (TextView) convertView.findViewById(R.id.order_price);
			ImageView imgView = (ImageView) convertView.findViewById(R.id.img_my_order);
			imageLoader.displayImage(urls.get(position), imgView, dspoptions);

			tv_time.setText(list_point.get(position).get("spending_time"));
			// Name and quantity share one view, for example a name followed by two spaces and
			// "x2".
			tv_name.setText(list_point.get(position).get("goods_name") + "  " + "x" + list_point.get(position).get("buy_number"));
			// A sum_point of "0" marks spending: sum 0 with minus 50 shows "-50", while sum 30
			// shows "+30". The test compares strings, so "0.0" counts as a gain.
			if (list_point.get(position).get("sum_point").equals("0")) {
				tv_point.setText("-" + list_point.get(position).get("minus_point"));
			} else {
				tv_point.setText("+" + list_point.get(position).get("sum_point"));
			}

			return convertView;
		}

	}

}
