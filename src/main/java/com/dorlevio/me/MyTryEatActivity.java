/*
 * Lists the user's tryeat entries and lets them open a feedback screen for entries not yet
 * reviewed. Each onResume calls GetMyEat, which posts the tokens to MyConstant.MY_TRYEAT. It
 * clears tryeat_list and urls, refills them in parallel from the result array, and then sends one
 * message. The handler shows the rlt_nothing placeholder when the list is empty and the ListView
 * otherwise. It then sets a new MyAdapter, which reads both lists by position.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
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

public class MyTryEatActivity extends BaseActivity {
	private LinearLayout ln_back;
	private ListView listView;
	private RequestQueue mQueue;
	private ArrayList<String> urls = new ArrayList<String>();
	private String tryeatMessage;
	private RelativeLayout rlt_nothing;
	/**
	 * Holds one map per entry; index i matches urls.get(i).
	 */
	private ArrayList<HashMap<String, String>> tryeat_list = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		// initLoader runs before setContentView and before any row calls imageLoader.displayImage.
		initLoader();
		setContentView(R.layout.activity_mytryeat);
		mQueue = Volley.newRequestQueue(this);
		rlt_nothing = (RelativeLayout) findViewById(R.id.rlt_nothing);
		listView = (ListView) findViewById(R.id.list_mytryeat);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After returning from MyTryEatComentActivity the list is fetched again, so a changed
		// is_feedback value is picked up and the row switches state.
		GetMyEat();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	public void GetMyEat() {
		StringRequest tryEatRequest = new StringRequest(Method.POST, MyConstant.MY_TRYEAT, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					tryeatMessage = response;
					JSONObject object = new JSONObject(tryeatMessage);
					// The lists are cleared once the body parses as JSON and before "result" is
					// read, so a body that is not JSON leaves them untouched.
					tryeat_list.clear();
					urls.clear();
					JSONArray result_array = object.getJSONArray("result");
					for (int i = 0; i < result_array.length(); i++) {
						JSONObject result_obj = result_array.getJSONObject(i);
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("meat_id", result_obj.getString("meat_id"));
						hashMap.put("member_id", result_obj.getString("member_id"));
						hashMap.put("goods_id", result_obj.getString("goods_id"));
						hashMap.put("tryeat_type", result_obj.getString("tryeat_type"));
						hashMap.put("is_feedback", result_obj.getString("is_feedback"));
						hashMap.put("type", result_obj.getString("type"));
						hashMap.put("goods_name", result_obj.getString("goods_name"));
						hashMap.put("goods_price", result_obj.getString("goods_price"));
						hashMap.put("goods_attr", result_obj.getString("goods_attr"));
						tryeat_list.add(hashMap);
						urls.add(result_obj.getString("goods_tryeat_image"));
					}
					// Sent once after the whole loop, so an exception anywhere in parsing skips
					// both the redraw and the placeholder check.
					handler.sendEmptyMessage(0);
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
		mQueue.add(tryEatRequest);
	}

	@SuppressLint("HandlerLeak") Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Both views are set in each branch because either one may still be showing from
				// the previous load.
				if (tryeat_list.size() == 0) {
					rlt_nothing.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				} else {
					rlt_nothing.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				// A new adapter each time makes the ListView rebuild all rows from the refilled
				// lists.
				listView.setAdapter(new MyAdapter());
				break;
			}
		}
	};

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// urls and tryeat_list each get one add per entry, so their sizes agree once a parse
			// completes.
			return urls.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@SuppressLint("NewApi") @Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = LayoutInflater.from(MyTryEatActivity.this).inflate(R.layout.mytryeat_item, null);

			}
			ImageView imgView = (ImageView) view.findViewById(R.id.img_mytryeat);
			imageLoader.displayImage(urls.get(position), imgView, dspoptions);
			LinearLayout ln_comment = (LinearLayout) view.findViewById(R.id.mytryeat_comment);
			TextView tv_mycoment = (TextView) view.findViewById(R.id.tv_mycoment);
			// An is_feedback of "0" means not yet reviewed: the row shows the "去评价" button and
			// opens the feedback screen. Any other value shows "已经评价" and gives the row no click
			// action.
			if (tryeat_list.get(position).get("is_feedback").equals("0")) {
				tv_mycoment.setBackgroundResource(R.drawable.tryeat_button);
				tv_mycoment.setText("去评价");
				// position is final, so the listener reads the entry this row held when it was
				// bound; the extras carry that entry's fields and its image address.
				ln_comment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyTryEatActivity.this, MyTryEatComentActivity.class);
						intent.putExtra("goods_name", tryeat_list.get(position).get("goods_name"));
						intent.putExtra("goods_price", tryeat_list.get(position).get("goods_price"));
						intent.putExtra("meat_id", tryeat_list.get(position).get("meat_id"));
						intent.putExtra("goods_attr", tryeat_list.get(position).get("goods_attr"));
						intent.putExtra("type", tryeat_list.get(position).get("type"));
						intent.putExtra("url",urls.get(position));
						startActivity(intent);
					}
				});
			} else {
				// Clearing the listener is needed because a recycled view may still carry the
				// click handler of an unreviewed entry.
				ln_comment.setOnClickListener(null);
				tv_mycoment.setBackgroundResource(R.drawable.btn_not_choose_picture);
				tv_mycoment.setText("已经评价");
				tv_mycoment.setTextColor(Color.WHITE);
			}
			return view;
		}
	}
}
