/*
 * Shows a paged list of goods images fetched by Volley POST requests, with a pull-to-refresh
 * header that reloads page 1 and a footer, also started by scrolling to the end, that appends the
 * next page. The response callbacks parse the JSON into two index-aligned lists, then post an
 * integer code to handler, which updates the views and reopens the isgetmore paging gate. isupdata
 * separates the first load, which creates the adapter, from later reloads, which only notify it. A
 * parse failure may start a background login with saved credentials that refreshes the shared
 * tokens in MyConstant. Pressing back twice within two seconds ends the app.
 */
package com.dorlevio.tryeat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.tool.newBaseListActivity;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToDayPutActivity extends newBaseListActivity implements PullToRefreshView.OnFooterRefreshListener,
		PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Set from each page-1 response; onFooterRefresh raises nowPage before asking for that page
	 * and case 6 lowers it again, so it holds the page last requested.
	 */
	private int totalPage;
	private int nowPage;

	/**
	 * Screen width in pixels, read once in onCreate; each row image is this wide and half as tall.
	 */
	private int width;
	private double h;

	private String try_eat_message;
	public String loginString, is_success, reason, server_token, user,
			user_token, psw;
	/**
	 * Filled in the same loops as urlList, so index i in both lists is the same goods entry.
	 */
	private List<HashMap<String, String>> tryeat_list;
	private MyAdapter adapter;
	private List<String> urlList = new ArrayList<String>();
	private RequestQueue mQueue;
	private ListView listView;
	private HttpClientHelper helper;
	private RelativeLayout rlt;
	private PullToRefreshView mPullToRefreshView;
	/**
	 * True while a footer load may start; the scroll listener clears it so only one load runs at a
	 * time.
	 */
	private boolean isgetmore = true;
	private boolean isfrist=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_put_today);
		initLoader();
		listView = (ListView) findViewById(android.R.id.list);
		rlt = (RelativeLayout) findViewById(R.id.rlt_looding);
		mQueue = Volley.newRequestQueue(this);
		width = getWindowManager().getDefaultDisplay().getWidth();
		helper = new HttpClientHelper();
		tryeat_list = new ArrayList<HashMap<String, String>>();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires once the last row is visible; firstVisibleItem != 0 keeps a list that fits
				// on one screen from paging at once. The isgetmore gate lets only one footer load
				// start until case 0, 1, 5 or 6 reopens it.
				if (firstVisibleItem != 0
						&& firstVisibleItem >= (totalItemCount - visibleItemCount)) {
					if (isgetmore) {
						isgetmore = false;
						mPullToRefreshView.footerRefreshing();
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// isupdata stays false until case 0 has run, so every resume retries the first load until
		// one succeeds; after that, only a header pull reloads.
		if (!isupdata) {
			GetTryEat();
		}
	}

	
	/**
	 * Always asks for page 1 and replaces both lists, then posts 5 if the list was already shown
	 * once, otherwise 0.
	 */
	public void GetTryEat() {
		StringRequest listRequest = new StringRequest(Request.Method.POST,
				MyConstant.TRYEAT_LIST, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {
							try_eat_message = response;
							 // The lists are cleared before parsing, so a malformed reply leaves
							 // them empty.
							 tryeat_list.clear();
							urlList.clear();
							JSONObject object = new JSONObject(try_eat_message);

							totalPage = object.getInt("totalPage");
							nowPage = object.getInt("nowPage");
							JSONArray jsonArray = object.getJSONArray("goods");
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("goods_id",
										jsonArray.getJSONObject(i).getString(
												"goods_id"));
								hashMap.put("goods_image", jsonArray
										.getJSONObject(i).getString(
												"goods_image"));
								hashMap.put("is_advertising", jsonArray
										.getJSONObject(i).getString(
												"is_advertising"));
								tryeat_list.add(hashMap);
								urlList.add(jsonArray.getJSONObject(i)
										.getString("goods_image"));
							}
							if(isupdata){
								handler.sendEmptyMessage(5);
							}else{
								handler.sendEmptyMessage(0);
							}
							
							
						} catch (JSONException e) {
							handler.sendEmptyMessage(4);

							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Only reveals the list; isupdata stays false, so the next onResume tries
						// again.
						handler.sendEmptyMessage(2);

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page", "1");
				map.put("type", "1");
				return map;
			}

		};
		mQueue.add(listRequest);

	}
	
	

	/**
	 * Asks for nowPage, which onFooterRefresh has already raised, and appends to the lists without
	 * clearing them.
	 */
	public void GetNextTryEat() {
		StringRequest nextPageRequest = new StringRequest(Request.Method.POST,
				MyConstant.TRYEAT_LIST, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {
							try_eat_message = response;
							JSONObject object = new JSONObject(try_eat_message);
							JSONArray jsonArray = object.getJSONArray("goods");
							for (int i = 0; i < jsonArray.length(); i++) {
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("goods_id",
										jsonArray.getJSONObject(i).getString(
												"goods_id"));
								hashMap.put("goods_image", jsonArray
										.getJSONObject(i).getString(
												"goods_image"));
								hashMap.put("is_advertising", jsonArray
										.getJSONObject(i).getString(
												"is_advertising"));
								tryeat_list.add(hashMap);
								urlList.add(jsonArray.getJSONObject(i)
										.getString("goods_image"));
								// Needs the adapter that case 0 creates, and runs once for each
								// appended row.
								adapter.notifyDataSetChanged();
							}

							
							handler.sendEmptyMessage(1);
							
							
						} catch (JSONException e) {
							// 6 rolls back nowPage and reopens paging; 4 then does the same
							// handling as a first-load parse error, including the saved-credential
							// login.
							handler.sendEmptyMessage(6);
							handler.sendEmptyMessage(4);

							e.printStackTrace();
						}

					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						// Case 6 closes the footer, steps nowPage back to the failed page and
						// reopens paging, so that page is asked for again.
						handler.sendEmptyMessage(6);

					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page", nowPage + "");
				map.put("type", "1");
				return map;
			}

		};
		mQueue.add(nextPageRequest);

	}
	
	
	/**
	 * Logs in with the saved user and psw and writes the returned tokens into MyConstant, where
	 * the next list request's getParams reads server_token.
	 */
	public void GetToken() {
		StringRequest logintRequest = new StringRequest(Request.Method.POST,
				MyConstant.USER_LOGIN, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						try {
							loginString = response;
							JSONObject jsonObject = new JSONObject(loginString);
							is_success = jsonObject.getString("is_success");
							reason = jsonObject.getString("reason");
							// If user_token is missing, getString throws after server_token has
							// already been replaced.
							MyConstant.SERVER_TOKEN = jsonObject
									.getString("server_token");
							MyConstant.USER_TOKEN = jsonObject
									.getString("user_token");
							if (is_success.equals("0")) {

							} else {

							}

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
				map.put("user_name", user);
				map.put("user_psw", psw);

				return map;
			}
		};
		mQueue.add(logintRequest);

	}
	
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Runs after one second on the UI thread; completion is signalled as soon as the request
		// is queued, not when the reply arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				nowPage = 1;
				GetTryEat();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);

	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// Example: nowPage 2, totalPage 3 asks for page 3; case 1 then sees 3 < 3 false and leaves
		// isgetmore off until a reload's case 0 or 5.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nowPage < totalPage) {
					nowPage += 1;
					GetNextTryEat();
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
	}
	
	
	/**
	 * Message codes: 0 first load done, 5 reload done, 1 next page done, 2 first-load network
	 * error, 6 next page failed (network or parse error), 4 parse error, 3 badge on the main screen.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// handler was created on the thread that built the activity, the main thread, so these
			// view updates run there.
			switch (msg.what) {
			case 3:
				// Shows the static badge view on MainActivity when NEW_TRYEAT is "1".
				if (MyConstant.NEW_TRYEAT.equals("1")) {
					MainActivity.textView.setVisibility(View.VISIBLE);
				} else {
					MainActivity.textView.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				break;

			case 4:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// a reload that fails to parse has already cleared the lists
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// 自动登录
				SharedPreferences sp_user = getSharedPreferences("login",
						Context.MODE_PRIVATE);
				user = sp_user.getString("user", "");
				psw = sp_user.getString("psw", "");
				// An empty string is the default when nothing was saved, so the login runs only
				// when both values exist.
				if(!"".equals(user)&&!"".equals(psw)){
					GetToken();
				}
				break;
			case 0:
				isgetmore=true;
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// The adapter is created only here, and isupdata turns true at the same point,
				// which routes later page-1 results to case 5.
				adapter = new MyAdapter();
				setListAdapter(adapter);
				isupdata=true;
				break;
			case 1:
				// nowPage was already advanced before the page was requested
				if (nowPage < totalPage) {
					isgetmore = true;
				} 
				
				mPullToRefreshView.onFooterRefreshComplete();
				break;

			case 5:
				isgetmore = true;
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// adapter is not null here, since isupdata becomes true only in case 0, which
				// creates it.
				adapter.notifyDataSetChanged();
				break;
			case 6:
				// the failed page is requested again by the next footer load
				nowPage -= 1;
				isgetmore = true;
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			}

		}
	};

	/**
	 * Row count comes from tryeat_list; each row's image URL comes from urlList at the same index.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tryeat_list.size();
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

			// Recycled rows keep their view, but the image and click listener are set again on
			// every bind, so each row reflects its current position.
			if (convertView == null) {
				convertView = LayoutInflater.from(ToDayPutActivity.this)
						.inflate(R.layout.eat_picture_item, null);
			}
			final ImageView img_show = (ImageView) convertView
					.findViewById(R.id.img_eat_show);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img_show.getLayoutParams();
			params.width = width;
			// Example: a 1080-pixel screen gives 1080 by 540 images.
			params.height = width / 2;
			// imageLoader and dspoptions are not declared here, so they come from
			// newBaseListActivity.
			imageLoader.displayImage(urlList.get(position), img_show, dspoptions);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only rows whose is_advertising is "0" open the detail screen; tapping any
					// other row does nothing.
					if (tryeat_list.get(position).get("is_advertising")
							.equals("0")) {
						Intent intent = new Intent(ToDayPutActivity.this,
								TryEatDetailActivity.class);
						intent.putExtra("goods_id",
								tryeat_list.get(position).get("goods_id"));
						startActivity(intent);
					}

				}
			});

			return convertView;

		}
	}

	private boolean isExit = false;
	private boolean isupdata;
	/**
	 * Any message clears isExit; exit posts one two seconds after the first back press.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so it never reaches the default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The first press shows a toast and arms isExit; a second press before mHandler clears it
	 * finishes the activity and ends the process with System.exit.
	 */
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}
}
