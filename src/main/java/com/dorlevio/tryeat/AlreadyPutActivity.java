/*
 * Shows a paged list of goods images fetched from a server with Volley POST requests. Page 1 is
 * loaded on resume until it first succeeds, and again on a pull-down; later pages are appended on
 * a pull-up or when scrolling reaches the last rows. Each reply fills tryeat_list and urlList side
 * by side, then posts a code to handler, which swaps the loading view for the list and creates or
 * refreshes the adapter. totalPage and nowPage from the first-page reply drive the next-page
 * requests. A first page that fails to parse triggers a login with saved credentials to renew the
 * shared tokens in MyConstant.
 */
package com.dorlevio.tryeat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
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

public class AlreadyPutActivity extends newBaseListActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Rows parsed from the "goods" array, each with goods_id, goods_image and is_advertising;
	 * index i here matches index i in urlList, which getView relies on.
	 */
	private List<HashMap<String, String>> tryeat_list;
	private RequestQueue mQueue;
	private String try_eat_message;
	private MyAdapter adapter;
	private double h;
	/**
	 * Screen width in pixels, read once in onCreate; every row image is sized width by width/2, so
	 * 1080 wide gives 540 tall.
	 */
	private int width;
	private RelativeLayout rlt;
	/**
	 * Set once the first page is shown; after that a first-page reply sends 5 (notify) instead of
	 * 0 (new adapter), and onResume no longer reloads.
	 */
	private boolean isupdata;
	private HttpClientHelper helper;
	private PullToRefreshView mPullToRefreshView;
	private List<String> urlList = new ArrayList<String>();
	/**
	 * Gates scroll-started footer loads: cleared when one starts, set again when a page fails,
	 * when an appended page leaves more to load, or when page 1 is reloaded.
	 */
	private boolean isgetmore = true;
	private ListView listView;
	/**
	 * Filled from the first-page reply; onFooterRefresh increments nowPage before asking for that
	 * page, and message 6 rolls it back.
	 */
	private int totalPage;
	private int nowPage;
	private int size;
	public String loginString;
	public String is_success;
	public String reason;
	public String server_token;
	public String user_token;
	public String user;
	public String psw;
	// UI updates posted from the request callbacks, keyed by message code
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// First successful load: shows the list, marks it loaded and attaches a fresh adapter.
			case 0:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				isupdata = true;
				adapter = new MyAdapter();
				setListAdapter(adapter);
				break;
			case 2:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				break;
			case 3:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// the list was cleared before the reply failed to parse
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Only when both the saved name and password are non-empty. isupdata stays false
				// here, so the list is requested again on the next onResume or header refresh.
				SharedPreferences sharedPreferences = getSharedPreferences("login", MODE_PRIVATE);
				user = sharedPreferences.getString("user", "");
				psw = sharedPreferences.getString("psw", "");
				if (!"".equals(user) && !"".equals(psw)) {
					GetToken();
				}
				break;
			case 1:
				// If the last page has now been appended, isgetmore stays false until a page-1
				// reload sends 5.
				if (nowPage < totalPage) {
					isgetmore = true;
				}
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 5:
				isgetmore = true;
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case 6:
				// the next footer load asks for the failed page again
				nowPage--;
				isgetmore = true;
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 4:
				// Shows the text view on the main screen only when the shared flag NEW_TRYEAT
				// equals "1".
				if(MyConstant.NEW_TRYEAT.equals("1")){
					MainActivity.textView.setVisibility(View.VISIBLE);
				}else{
					MainActivity.textView.setVisibility(View.INVISIBLE);
				}
				break;
			}

		};
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_put_today);
		mQueue = Volley.newRequestQueue(this);
		listView = (ListView) findViewById(android.R.id.list);
		rlt = (RelativeLayout) findViewById(R.id.rlt_looding);
		// initLoader comes from newBaseListActivity; getView later uses the inherited imageLoader
		// and dspoptions.
		initLoader();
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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Triggers once the last rows are on screen but the list is not at its top. With
				// 10 items and 4 visible, firstVisibleItem 6 triggers. The non-zero check keeps a
				// list that fits on one screen from triggering.
				if (firstVisibleItem != 0 && (firstVisibleItem >= totalItemCount - visibleItemCount) && isgetmore) {
					isgetmore = false;
					mPullToRefreshView.footerRefreshing();
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads only until page 1 has loaded once; later returns to the activity keep the
		// current list.
		if (!isupdata) {
			GetTryEatListThread();
		}
	}
	public void init() {
		for (int i = 0; i < tryeat_list.size(); i++) {
			urlList.add(tryeat_list.get(i).get("goods_image"));
		}
	}
	
	/**
	 * Always asks for page 1; a parsed reply replaces both lists and takes totalPage and nowPage
	 * from the server.
	 */
	public void GetTryEatListThread() {
		StringRequest listRequest = new StringRequest(Request.Method.POST, MyConstant.TRYEAT_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				try {
					try_eat_message = arg0;
					// Cleared before parsing, so a reload replaces the rows instead of appending
					// to them.
					tryeat_list.clear();
					urlList.clear();
					JSONObject jsonObject = new JSONObject(try_eat_message);
					JSONArray jsonArray = jsonObject.getJSONArray("goods");
					totalPage = jsonObject.getInt("totalPage");
					nowPage = jsonObject.getInt("nowPage");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> tryeat = new HashMap<String, String>();
						tryeat.put("goods_id", jsonArray.getJSONObject(i).getString("goods_id"));
						tryeat.put("goods_image", jsonArray.getJSONObject(i).getString("goods_image"));
						tryeat.put("is_advertising", jsonArray.getJSONObject(i).getString("is_advertising"));
						tryeat_list.add(tryeat);
						urlList.add(jsonArray.getJSONObject(i).getString("goods_image"));
					}
					// The first success needs an adapter created; later reloads only notify the
					// existing one.
					if (isupdata) {
						handler.sendEmptyMessage(5);
					} else {
						handler.sendEmptyMessage(0);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(3);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// A network failure only hides the loading view; the rows already shown stay.
				handler.sendEmptyMessage(2);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Sends the current shared token, which GetToken may have replaced.
				params.put("server_token", MyConstant.SERVER_TOKEN);
				params.put("sy", "1");
				params.put("page", "1");
				params.put("type", "2");
				return params;
			}
		};
		mQueue.add(listRequest);
	}

	/**
	 * Requests page nowPage, which onFooterRefresh has already incremented, and appends its rows
	 * to the end of both lists.
	 */
	public void GetNextTryEat() {
		StringRequest nextPageRequest = new StringRequest(Request.Method.POST, MyConstant.TRYEAT_LIST, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				try {
					try_eat_message = arg0;
					JSONObject jsonObject = new JSONObject(try_eat_message);
					JSONArray jsonArray = jsonObject.getJSONArray("goods");
					for (int i = 0; i < jsonArray.length(); i++) {
						HashMap<String, String> tryeat = new HashMap<String, String>();
						tryeat.put("goods_id", jsonArray.getJSONObject(i).getString("goods_id"));
						tryeat.put("goods_image", jsonArray.getJSONObject(i).getString("goods_image"));
						tryeat.put("is_advertising", jsonArray.getJSONObject(i).getString("is_advertising"));
						tryeat_list.add(tryeat);
						urlList.add(jsonArray.getJSONObject(i).getString("goods_image"));
						adapter.notifyDataSetChanged();
					}
					// Ends the footer animation and reopens scroll loading if pages remain.
					handler.sendEmptyMessage(1);
				} catch (JSONException e) {
					handler.sendEmptyMessage(6);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				handler.sendEmptyMessage(6);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("server_token", MyConstant.SERVER_TOKEN);
				params.put("sy", "1");
				params.put("page", nowPage + "");
				params.put("type", "2");
				return params;
			}
		};
		mQueue.add(nextPageRequest);
	}


	/**
	 * Logs in with the user and psw fields and overwrites the shared MyConstant tokens with the
	 * reply's values. A network error or a missing key is ignored; if only user_token is missing,
	 * SERVER_TOKEN has already been replaced.
	 */
	public void GetToken() {
		StringRequest logintRequest = new StringRequest(Request.Method.POST, MyConstant.USER_LOGIN, new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				try {
					loginString = arg0;
					JSONObject jsonObject = new JSONObject(loginString);
					is_success = jsonObject.getString("is_success");
					reason = jsonObject.getString("reason");
					MyConstant.SERVER_TOKEN = jsonObject.getString("server_token");
					MyConstant.USER_TOKEN = jsonObject.getString("user_token");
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
				map.put("user_name", user);
				map.put("user_psw", psw);
				return map;
			}
		};
		mQueue.add(logintRequest);
	}
	/**
	 * Draws one image row per entry of tryeat_list; getItem and getItemId return fixed values, so
	 * only getCount and getView carry data.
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
			if (convertView == null) {
				// Inflated only when no recycled view is supplied; otherwise the old row is reused
				// and rebound below.
				convertView = LayoutInflater.from(AlreadyPutActivity.this).inflate(R.layout.eat_picture_item, null);
				
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.img_eat_show);
			RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) img.getLayoutParams();
			para.width = width;
			para.height = width / 2;
			imageLoader.displayImage(urlList.get(position), img, dspoptions);
			// A new listener is set on each bind and captures this position, so a recycled row
			// opens its current entry.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Only rows whose is_advertising is "0" open TryEatDetailActivity with their
					// goods_id; taps on other rows do nothing.
					if(tryeat_list.get(position).get("is_advertising").equals("0")){
						Intent intent = new Intent(AlreadyPutActivity.this, TryEatDetailActivity.class);
						intent.putExtra("goods_id", tryeat_list.get(position).get("goods_id"));
						startActivity(intent);
					}
				}
			});
			return convertView;
		}
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// After one second, reloads page 1. The header animation ends as soon as the request is
		// queued, not when the reply arrives.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				nowPage = 1;
				GetTryEatListThread();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With nowPage 2 and totalPage 3 this requests page 3; once nowPage reaches
				// totalPage it only ends the animation.
				if (nowPage < totalPage) {
					nowPage++;
					GetNextTryEat();
				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so leaving the screen needs the double press handled by exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * True for the 2 seconds after a first back press.
	 */
	private boolean isExit = false;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Any message, here only the delayed one from exit, ends the double-press window.
			isExit = false;
		}
	};


	private void exit() {
		// A first press shows a short toast and schedules the reset after 2000 ms; a second press
		// inside that window finishes the activity and ends the process with System.exit(0).
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
			System.exit(0);
		}

	}

}
