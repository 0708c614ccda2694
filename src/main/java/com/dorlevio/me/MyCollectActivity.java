/*
 * Shows the user's collected goods in a grid, with an empty-state view when there are none, and
 * lets each item be opened or removed. GetCollect runs from onCreate through Volley. It copies the
 * result array into list_collect and the item images into the parallel urls list, then posts a
 * Handler message: 0 on the first reply, which attaches the adapter, and 1 afterwards, which only
 * notifies it. Removing an item runs DeleCollect on a plain background thread. Its reply reason
 * goes into del_str, and message 2 shows it and fetches the list again.
 */
package com.dorlevio.me;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.sale.SaleDetailActivity;
import com.dorlevio.seek.SeekDetailActivity;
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

/**
 * 我的收藏
 * 
 */
public class MyCollectActivity extends BaseActivity {
	private GridView gridView;
	private MyCollectAdapter adapter;
	/**
	 * Parallel lists: index i of urls holds the image of list_collect entry i, so both are cleared
	 * together and appended once per item.
	 */
	private ArrayList<HashMap<String, String>> list_collect = new ArrayList<HashMap<String, String>>();
	private ArrayList<String> urls = new ArrayList<String>();
	LinearLayout ln_back;
	private RequestQueue mQueue;
	/**
	 * Raw reply of the last collection request.
	 */
	public String collect_msg;

	/**
	 * Empty-state view, shown in place of the grid when list_collect has no entries.
	 */
	private RelativeLayout rlt_nothing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_mycollect);
		initLoader();
		mQueue = Volley.newRequestQueue(MyCollectActivity.this);
		gridView = (GridView) findViewById(R.id.grid_mycollect);
		adapter = new MyCollectAdapter();
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		rlt_nothing = (RelativeLayout) findViewById(R.id.rlt_nothing);

		ln_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Loaded only here, so the grid is not refreshed on resume; later refreshes come from
		// message 2 after a delete.
		GetCollect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers when the activity goes away.
		mQueue.stop();
	}

	/**
	 * For example, a result of three objects leaves list_collect and urls each of size 3, while an
	 * empty array leaves both empty and shows rlt_nothing. item_image goes into urls, not into the
	 * map.
	 */
	public void GetCollect() {
		StringRequest collectRequest = new StringRequest(Request.Method.POST,
				MyConstant.MY_COLLECT, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							collect_msg = response;
							list_collect.clear();
							urls.clear();
							System.out.println(collect_msg);

							JSONObject object = new JSONObject(collect_msg);
							JSONArray array = object.getJSONArray("result");
							for (int i = 0; i < array.length(); i++) {
								HashMap<String, String> hashMap = new HashMap<String, String>();
								JSONObject array_object = array
										.getJSONObject(i);
								hashMap.put("collect_id",
										array_object.getString("collect_id"));
								hashMap.put("member_id",
										array_object.getString("member_id"));
								hashMap.put("goods_id",
										array_object.getString("goods_id"));
								hashMap.put("goods_type",
										array_object.getString("goods_type"));
								hashMap.put("insert_date",
										array_object.getString("insert_date"));
								hashMap.put("goods_price",
										array_object.getString("goods_price"));
								hashMap.put("goods_name",
										array_object.getString("goods_name"));
								hashMap.put("praise",
										array_object.getString("praise"));
								list_collect.add(hashMap);
								urls.add(array_object.getString("item_image"));
							}
							// upadata stays false until message 0 has been handled, so only the
							// first parsed reply attaches the adapter; later ones send 1.
							if (!upadata) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}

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
			protected Map<String, String> getParams()
					throws AuthFailureError {

				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				return map;
			}
		};
		mQueue.add(collectRequest);
	}

	/**
	 * Set true only in case 0 and never reset, so it lasts for the life of the activity.
	 */
	boolean upadata = false;
	/**
	 * Created with the activity on its main thread, so DeleCollect's background thread reaches the
	 * views only through message 2.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// On the first load the adapter is attached only when there are items, and upadata is
			// set either way.
			case 0:

				if (list_collect.size() == 0) {
					rlt_nothing.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					rlt_nothing.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
					gridView.setAdapter(adapter);
				}

				upadata = true;
				break;
			// list_collect is already refilled here, so notifyDataSetChanged rebinds from it
			// before the grid or empty view is chosen.
			case 1:
				adapter.notifyDataSetChanged();
				if (list_collect.size() == 0) {
					rlt_nothing.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				} else {
					rlt_nothing.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				}
				break;
			// Shows the server's reason, then reloads. A delete is only reachable from a bound
			// row, so case 0 has run and the reload arrives as message 1.
			case 2:
				showToast(del_str);
				GetCollect();
				break;

			}
		};
	};
	/**
	 * Holds the raw delete reply, then its reason text; written on DeleCollect's thread and read
	 * by message 2.
	 */
	String del_str;

	/**
	 * Deletes one collection entry by collect_id off the main thread, using helper.HttpPost rather
	 * than Volley. On any network or JSON error the trace is printed and no message is sent, so
	 * the list is left unchanged.
	 */
	class DeleCollect extends Thread {
		String collect_id;

		DeleCollect(String para) {
			collect_id = para;
		}

		public void run() {
			super.run();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("server_token",MyConstant.SERVER_TOKEN));
			params.add(new BasicNameValuePair("user_token",MyConstant.USER_TOKEN));
			params.add(new BasicNameValuePair("sy", "1"));
			params.add(new BasicNameValuePair("lr", "1"));
			params.add(new BasicNameValuePair("collect_id", collect_id));

			try {
				del_str = helper.HttpPost(MyConstant.DELE_COLLECT,
						params);
				JSONObject object = new JSONObject(del_str);
				del_str = object.getString("reason");
				handler.sendEmptyMessage(2);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds list_collect and urls to sale_gridview_item cells by position; getCount follows
	 * list_collect.
	 */
	class MyCollectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_collect.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			// Rows are reused, so the texts, image and click listener are all set again for each
			// position.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyCollectActivity.this)
						.inflate(R.layout.sale_gridview_item, null);
			}

			TextView tv_name = (TextView) convertView
					.findViewById(R.id.sale_goods_name);
			TextView tv_price = (TextView) convertView
					.findViewById(R.id.sale_goods_price);
			TextView tv_praise = (TextView) convertView
					.findViewById(R.id.sale_goods_collect);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.grid_img);

			tv_name.setText(list_collect.get(position).get("goods_name"));
			tv_price.setText(list_collect.get(position).get("goods_price"));
			tv_praise.setText(list_collect.get(position).get("praise"));
			// urls shares its indices with list_collect, so the same position finds this row's
			// image.
			imageLoader.displayImage(urls.get(position), imageView,
					dspoptions);
			// A tap opens a dialog: the negative button opens the item's detail screen, and the
			// positive one starts DeleCollect for its collect_id.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyCollectActivity.this);
					builder.setNegativeButton("查看详情",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// goods_type "1" opens SaleDetailActivity with extra goods_id.
									// Any other value opens SeekDetailActivity, passing the same
									// goods_id under the key treasure_id.
									if (list_collect.get(position)
											.get("goods_type").equals("1")) {
										// 判断是出售的物品
										Intent intent = new Intent(MyCollectActivity.this,
												SaleDetailActivity.class);
										intent.putExtra(
												"goods_id",
												list_collect.get(
														position).get(
														"goods_id"));

										startActivity(intent);
									} else {
										Intent intent = new Intent(MyCollectActivity.this,
												SeekDetailActivity.class);
										intent.putExtra(
												"treasure_id",
												list_collect.get(
														position).get(
														"goods_id"));

										startActivity(intent);
									}
								}
							});
					builder.setPositiveButton("删除收藏",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Starts a new DeleCollect thread for this row's collect_id.
									new DeleCollect(list_collect.get(
											position).get("collect_id"))
											.start();
								}
							});
					builder.show();

				}
			});
			return convertView;
		}
	}
}
