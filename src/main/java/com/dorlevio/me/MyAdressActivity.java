/*
 * Shows the user's saved delivery addresses in a ListView and lets them add, edit or delete them.
 * Each onResume sends GetMyAddress through a Volley queue. The reply's result array is copied into
 * address_list as string maps, and a Handler message then binds Myadapter to the list. The delete
 * toggle flips isDele, which Myadapter reads on every row bind to show either a delete button or a
 * tap-to-edit row. A delete reply posts message 10, which clears address_list and fetches the list
 * again, so the screen redraws from a fresh server reply rather than removing the row locally.
 */
package com.dorlevio.me;

import android.content.Intent;
import android.content.res.ColorStateList;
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
import com.android.volley.Request;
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

/**
 * 我的地址
 * 
 */
public class MyAdressActivity extends BaseActivity implements View.OnClickListener {
	private ListView listView;
	private LinearLayout ln_add_adress;
	private LinearLayout ln_back;
	private LinearLayout ln_dele;
	private TextView dele_text;
	private ImageView dele_img;
	/**
	 * Raw reply of the last address-list request, kept after parsing.
	 */
	String myaddress;

	/**
	 * Raw reply of the last delete request.
	 */
	String dele;
	/**
	 * One map per address from the server's result array, keyed by the JSON field names; Myadapter
	 * reads rows straight from it by position.
	 */
	private ArrayList<HashMap<String, String>> address_list;

	private Myadapter myadapter;

	/**
	 * Edit mode flag. False shows the arrow and makes rows open ResetMyadress; true shows each
	 * row's delete button. It starts false for each new activity instance.
	 */
	private boolean isDele = false;
	/**
	 * Created once in onCreate and shared by both the list and the delete requests.
	 */
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		mQueue = Volley.newRequestQueue(MyAdressActivity.this);
		address_list = new ArrayList<HashMap<String, String>>();
		setContentView(R.layout.activity_myadress);

		listView = (ListView) findViewById(R.id.list_myadress);
		ln_add_adress = (LinearLayout) findViewById(R.id.ln_add_adress);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_dele = (LinearLayout) findViewById(R.id.ln_dele);
		dele_text = (TextView) findViewById(R.id.dele_text);
		dele_img = (ImageView) findViewById(R.id.dele_img);

		ln_dele.setOnClickListener(this);
		ln_add_adress.setOnClickListener(this);
		ln_back.setOnClickListener(this);

		// The adapter is attached to listView only when the handler runs, after the first reply.
		myadapter = new Myadapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate refreshes the list on returning from Add_Mydress
		// or ResetMyadress, because onResume runs again then.
		GetMyAddress();
	}

	/**
	 * Volley delivers onResponse on the main thread. The list is cleared before parsing, so an
	 * empty result array leaves zero rows, and two entries give getCount() 2. Message 0 falls to
	 * the handler's default case, which only sets the adapter again.
	 */
	public void GetMyAddress() {
		StringRequest addressRequest = new StringRequest(Request.Method.POST,
				MyConstant.USER_ADDRESS, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							myaddress = response;
							address_list.clear();
							JSONObject object = new JSONObject(myaddress);
							JSONArray array = object.getJSONArray("result");
							for (int i = 0; i < array.length(); i++) {
								JSONObject array_obj = array.getJSONObject(i);
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("address_id",
										array_obj.getString("address_id"));
								hashMap.put("member_id",
										array_obj.getString("member_id"));
								hashMap.put("true_name",
										array_obj.getString("true_name"));
								hashMap.put("mobile",
										array_obj.getString("mobile"));
								hashMap.put("address_info",
										array_obj.getString("address_info"));
								hashMap.put("address_detail", array_obj
										.getString("address_detail"));

								hashMap.put("area_id_one",
										array_obj.getString("area_id_one"));
								hashMap.put("is_default", array_obj.getString("is_default"));//1为默认
								address_list.add(hashMap);
							}
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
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
				return map;
			}
		};
		mQueue.add(addressRequest);
	}

	/**
	 * Deletes one address by its address_id. The reply's reason and is_success are kept in fields,
	 * then message 10 makes the handler reload the list.
	 */
	public void DeleAddress(final String dele_id) {
		StringRequest deleteRequest = new StringRequest(Request.Method.POST,
				MyConstant.DELE_ADRESS, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							dele = response;
							JSONObject object = new JSONObject(dele);
							reason = object.getString("reason");
							is_success = object.getString("is_success");
							handler.sendEmptyMessage(10);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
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
				map.put("address_id", dele_id);
				return map;
			}
		};
		mQueue.add(deleteRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			finish();
			break;
		case R.id.ln_dele:

			// Each tap flips edit mode. For example, false to true hides dele_img, shows dele_text
			// and makes rows show their delete buttons. notifyDataSetChanged rebinds the visible
			// rows so they pick up the new mode.
			isDele = !isDele;
			if (isDele) {
				dele_img.setVisibility(View.GONE);
				dele_text.setVisibility(View.VISIBLE);
			} else {
				dele_img.setVisibility(View.VISIBLE);

				dele_text.setVisibility(View.GONE);
			}
			myadapter.notifyDataSetChanged();
			break;
		case R.id.ln_add_adress:
			openActivity(Add_Mydress.class);

			break;
		default:
			break;
		}
	}

	/**
	 * Created with the activity on its main thread, so it may touch views. Message 10 clears the
	 * list and starts a new fetch; any other code, including 0, falls through. Every message ends
	 * by setting the adapter again, which makes listView rebuild its rows from address_list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				address_list.clear();
				GetMyAddress();
				break;
			default:
				break;
			}
			listView.setAdapter(myadapter);
		};
	};
	/**
	 * Fields of the last delete reply, written in DeleAddress's response listener.
	 */
	String reason;
	String is_success;

	/**
	 * Binds address_list entries to item_myadress rows. getCount follows the list size, and rows
	 * read the maps directly by position rather than through getItem.
	 */
	class Myadapter extends BaseAdapter {

		@Override
		public int getCount() {
			return address_list.size();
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
			// Rows are reused, so every text, colour, visibility and listener below is set again
			// for the current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyAdressActivity.this)
						.inflate(R.layout.item_myadress, null);
			}
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.take_people);
			TextView tv_num = (TextView) convertView.findViewById(R.id.take_num);
			TextView tv_content = (TextView) convertView
					.findViewById(R.id.address);
			RelativeLayout rltLayout = (RelativeLayout)convertView.findViewById(R.id.rlt_id);

			tv_name.setText("收货人：\t\t"
					+ address_list.get(position).get("true_name"));
			tv_num.setText(address_list.get(position).get("mobile"));
			// address_info and address_detail are joined with no separator: info "X" and detail
			// "Y" show "XY".
			tv_content.setText(address_list.get(position).get("address_info")+ address_list.get(position).get("address_detail"));

			ImageView checkBox = (ImageView) convertView
					.findViewById(R.id.dele_check);
			ImageView img_arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
			
			// Only the string "1" selects the highlighted style; any other value takes the else
			// branch.
			if (address_list.get(position).get("is_default").equals("1")) {
				tv_name.setTextColor(Color.parseColor("#ffffff"));
				tv_num.setTextColor(Color.parseColor("#ffffff"));
				tv_content.setTextColor(Color.parseColor("#ffffff"));
				rltLayout.setBackgroundColor(Color.parseColor("#4ea0f3"));
			} else {
				// A recycled row may still carry the default styling; restore the layout's own look.
				ColorStateList colors = getResources().getColorStateList(android.R.color.secondary_text_light);
				tv_name.setTextColor(colors);
				tv_num.setTextColor(colors);
				tv_content.setTextColor(colors);
				rltLayout.setBackgroundDrawable(null);
			}

			// In edit mode the row click is cleared, so tapping the row no longer opens the
			// editor. The delete button calls DeleAddress at once, with no confirmation step.
			if (isDele) {//编辑状态
				checkBox.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(null);
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeleAddress(address_list.get(position).get(
								"address_id"));
					}
				});
				img_arrow.setVisibility(View.GONE);
			} else {
				// In normal mode a row tap passes every stored field of that address to
				// ResetMyadress as string extras under the same keys.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyAdressActivity.this,
								ResetMyadress.class);
						intent.putExtra("address_id", address_list.get(
								position).get("address_id"));
						intent.putExtra("member_id", address_list.get(
								position).get("member_id"));
						intent.putExtra("true_name", address_list.get(
								position).get("true_name"));
						intent.putExtra("mobile", address_list.get(
								position).get("mobile"));
						intent.putExtra("address_info", address_list.get(
								position).get("address_info"));
						intent.putExtra("address_detail", address_list.get(
								position).get("address_detail"));
						intent.putExtra("area_id_one", address_list.get(
								position).get("area_id_one"));
						intent.putExtra("is_default", address_list.get(
								position).get("is_default"));
						startActivity(intent);
					}
				});
				checkBox.setVisibility(View.GONE);
				img_arrow.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
}
