/*
 * Shows a paged list of items fetched by POST from MyConstant.TREASURE_HOME, keeping each item's
 * fields in seek_food_list and its image address at the same index in urls. GetSeekMessage loads
 * page 1 and replaces both lists, while scrolling to the end or a footer pull increments nowPage
 * so that GetNextSeekMessage appends that page. The network callbacks send message codes to
 * handler, which switches the loading overlay, creates or notifies the adapter, and on an
 * unreadable reply logs in again through GetToken, which then reloads page 1. The adapter draws
 * each row in one of two layouts chosen by is_begin, and two back presses within two seconds end
 * the process.
 */
package com.dorlevio.seek;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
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

public class NewSeekClassActivity extends newBaseListActivity implements
		PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener {

	/**
	 * Each entry holds the string fields of one item from the "goods" array, and urls holds the
	 * same items' image addresses in the same order. Index i in both lists refers to one item,
	 * since the adapter counts rows by urls but reads the fields from this list.
	 */
	private List<HashMap<String, String>> seek_food_list = new ArrayList<HashMap<String, String>>();
	private List<String> urls = new ArrayList<String>();

	private PullToRefreshView mPullToRefreshView;
	private MyAdapter adapter;
	private ListView listView;
	private String SEEK_MESSAGE;
	private RequestQueue mQueue;
	/**
	 * Both values are read from every list response. nowPage is incremented before a next-page
	 * request is sent, and that value is what the request sends as "page".
	 */
	private int nowPage, totalPage;
	/**
	 * Gate for loading by scrolling: onScroll clears it when it starts a footer refresh, so it
	 * fires once. It is set again after a full reload, after an appended page when more pages
	 * remain, and after a failed page.
	 */
	private boolean isgetmore = true;
	private RelativeLayout rlt;
	/**
	 * Static, so a value set anywhere is shared by every instance and sent as the "tc_id"
	 * parameter of both list requests.
	 */
	public static String tc_id = "";
	private int width;
	private double height;
	private String click_id;
	public String loginString, is_success, reason, user_token, server_token,
			user, psw;
	private String confirm_num, confirm_tryeat;
	/**
	 * The list callbacks report their outcome through these codes: 22 for the first list, 33 for a
	 * reloaded list, 23 for an appended page, 44 for a failed request and 45 for a reply that is
	 * not the expected JSON; 1 and 2 show the confirm_tryeat text and 4 sets the badge on the main
	 * screen.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				GetSeekMessage();
				try {
					// Case 1 reloads the list, then reads the "reason" of confirm_tryeat and shows
					// it in a dialog on the parent activity; if the text does not parse, control
					// goes to 45, the login path.
					JSONObject js = new JSONObject(confirm_tryeat);
					confirm_num = js.getString("reason");
					js.getString("is_success");
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getParent());
					builder.setMessage(confirm_num)
							.setPositiveButton("确定", null).show();
				} catch (JSONException e) {
					handler.sendEmptyMessage(45);
					e.printStackTrace();
				}
				break;
			case 2:
				showToast(confirm_tryeat);
				break;
			case 22:
				// first load: show the list and attach the adapter
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				adapter = new MyAdapter();
				setListAdapter(adapter);
				break;
			case 33:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			case 23:
				// next page loaded
				if (nowPage < totalPage) {
					isgetmore = true;
				}
				// From now on GetSeekMessage posts 33, which notifies the existing adapter,
				// instead of 22, which builds a new one.
				isUpate = true;

				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				break;

			case 4:

				// The badge is shown only when NEW_TRYEAT is exactly "1"; any other value hides it
				// but keeps its space in the layout.
				if (MyConstant.NEW_TRYEAT.equals("1")) {
					MainActivity.textView.setVisibility(View.VISIBLE);
				} else {
					MainActivity.textView.setVisibility(View.INVISIBLE);
				}
				break;

			case 44:
				// The request failed: drop the loading overlay and stop the footer spinner so the
				// user can pull again.
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 45:
				// unreadable response: log in again with the saved credentials
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				SharedPreferences share = getSharedPreferences("login",
						Context.MODE_PRIVATE);
				user = share.getString("user", "");
				psw = share.getString("psw", "");
				// A login is tried only when both a user name and a password were saved; otherwise
				// the list stays as it is.
				if (!"".equals(user) && !"".equals(psw)) {
					GetToken();
				}
				break;

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seeklist);
		listView = (ListView) findViewById(android.R.id.list);
		rlt = (RelativeLayout) findViewById(R.id.rlt_looding);
		mQueue = Volley.newRequestQueue(this);
		initLoader();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.seek_pulllist);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		WindowManager wm = getWindowManager();
		// Each row image is sized from the screen width as width by width / 2, so a width of 1080
		// gives a 1080 by 540 image.
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires once the last rows are on screen. With 20 items and 8 visible, a
				// firstVisibleItem of 12 or more triggers it. A firstVisibleItem of 0 is excluded,
				// so a short list that fits on one screen does not start paging by itself.
				if (firstVisibleItem != 0
						&& firstVisibleItem >= totalItemCount
								- visibleItemCount && isgetmore) {
					isgetmore = false;
					mPullToRefreshView.footerRefreshing();
				}
			}

		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fetch only while the list is empty, so coming back from the detail screen keeps the
		// pages already loaded.
		if (seek_food_list.size() == 0) {
			GetSeekMessage();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue's dispatchers so that queued requests are not sent after the activity is
		// gone.
		mQueue.stop();
	}

	/**
	 * Always asks for page 1 with the current tokens and tc_id. On success it replaces both lists
	 * and resets isgetmore, so a header refresh discards any appended pages.
	 */
	public void GetSeekMessage() {
		StringRequest listRequest = new StringRequest(Request.Method.POST,
				MyConstant.TREASURE_HOME, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							SEEK_MESSAGE = response;
							// The lists are cleared inside the callback rather than before the
							// request, so the old rows stay visible until the new reply arrives. A
							// missing key in any item ends the loop through JSONException, after
							// the lists were already cleared.
							urls.clear();
							seek_food_list.clear();
							JSONObject listObject = new JSONObject(
									SEEK_MESSAGE);
							totalPage = listObject.getInt("totalPage");
							nowPage = listObject.getInt("nowPage");
							isgetmore = true;
							JSONArray goodsArray = listObject
									.getJSONArray("goods");
							for (int i = 0; i < goodsArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject r = goodsArray.getJSONObject(i);
								map.put("treasure_id", r.getString(
										"treasure_id"));
								map.put("praise", r.getString("praise"));
								map.put("treasure_totalNumber", r.getString(
										"treasure_totalNumber"));
								map.put("preferential", r.getString(
										"preferential"));
								map.put("treasure_image", r.getString(
										"treasure_image"));
								map.put("start_time", r.getString("start_time"));
								map.put("end_time", r.getString("end_time"));
								map.put("is_tryeat", r.getString("is_tryeat"));
								map.put("is_begin", r.getString("is_begin"));
								seek_food_list.add(map);
								urls.add(r.getString("treasure_image"));
							}

							// Code 22 attaches a new adapter; code 33 only notifies the current
							// one and skips that step when there is no adapter.
							if (isUpate) {
								handler.sendEmptyMessage(33);
							} else {
								handler.sendEmptyMessage(22);
							}

						} catch (JSONException e) {
							handler.sendEmptyMessage(45);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						handler.sendEmptyMessage(44);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("page", "1");
				map.put("tc_id", tc_id);
				return map;
			}
		};
		mQueue.add(listRequest);
	}

	/**
	 * Appends the page named by nowPage, which onFooterRefresh has already incremented. The lists
	 * are not cleared, so each call adds one page of rows.
	 */
	public void GetNextSeekMessage() {
		StringRequest listRequest = new StringRequest(Request.Method.POST,
				MyConstant.TREASURE_HOME, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							SEEK_MESSAGE = response;

							JSONObject listObject = new JSONObject(
									SEEK_MESSAGE);
							totalPage = listObject.getInt("totalPage");
							nowPage = listObject.getInt("nowPage");
							JSONArray goodsArray = listObject
									.getJSONArray("goods");
							for (int i = 0; i < goodsArray.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject r = goodsArray.getJSONObject(i);
								map.put("treasure_id", r.getString(
										"treasure_id"));
								map.put("praise", r.getString("praise"));
								map.put("treasure_totalNumber", r.getString(
										"treasure_totalNumber"));
								map.put("preferential", r.getString(
										"preferential"));
								map.put("treasure_image", r.getString(
										"treasure_image"));
								map.put("start_time", r.getString("start_time"));
								map.put("end_time", r.getString("end_time"));
								map.put("is_tryeat", r.getString("is_tryeat"));
								map.put("is_begin", r.getString("is_begin"));
								seek_food_list.add(map);

								urls.add(r.getString("treasure_image"));
								// The adapter is notified once per item here, and code 23 notifies
								// it again after the loop.
								adapter.notifyDataSetChanged();
							}
							// Code 23 stops the footer spinner and lets scrolling page again only
							// while pages remain. With nowPage 3 and totalPage 3, isgetmore stays
							// false, so scrolling no longer starts a footer refresh.
							handler.sendEmptyMessage(23);

						} catch (JSONException e) {
							handler.sendEmptyMessage(45);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// the page did not come: roll back, so the next scroll asks for it again
						nowPage--;
						isgetmore = true;
						handler.sendEmptyMessage(44);
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("page", nowPage + "");
				map.put("tc_id", tc_id);
				return map;
			}
		};
		mQueue.add(listRequest);
	}

	/**
	 * Logs in with the user and psw fields that case 45 loaded, stores the returned tokens in
	 * MyConstant where both list requests read them, and reloads page 1 unless is_success is "0".
	 * A network error or an unreadable reply ends here with no retry.
	 */
	public void GetToken() {
		StringRequest logintRequest = new StringRequest(Request.Method.POST,
				MyConstant.USER_LOGIN, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							loginString = response;
							JSONObject logObject = new JSONObject(loginString);
							is_success = logObject.getString("is_success");
							reason = logObject.getString("reason");
							// The tokens are written before is_success is checked, so a failed
							// login still replaces them with whatever the reply holds.
							MyConstant.SERVER_TOKEN = logObject.getString(
									"server_token");
							MyConstant.USER_TOKEN = logObject.getString(
									"user_token");
							if (!is_success.equals("0")) {
								GetSeekMessage();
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
	public void onFooterRefresh(PullToRefreshView view) {
		// After a delay of one second, a page is requested only while nowPage is below totalPage;
		// otherwise the footer is simply closed.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (nowPage < totalPage) {
					// Incremented before the request because GetNextSeekMessage sends nowPage as
					// the page; its error listener decrements it again.
					nowPage++;
					GetNextSeekMessage();

				} else {
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reloads page 1 and closes the header spinner as soon as the request is queued, not when
		// the reply arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				GetSeekMessage();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	/**
	 * Rows are built straight from seek_food_list and urls by position; getItem and getItemId
	 * carry no data.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A recycled view keeps the visibility it had for its last row, so each branch below
			// sets both layouts' visibility for every row.
			if (convertView == null) {
				convertView = LayoutInflater.from(NewSeekClassActivity.this)
						.inflate(R.layout.seek_rlt_list_item, null);

			}
			RelativeLayout ln_cantry = (RelativeLayout) convertView
					.findViewById(R.id.ln_cantry);
			LinearLayout ln_can_notry = (LinearLayout) convertView
					.findViewById(R.id.ln_can_notry);
			ImageView img_zan = (ImageView)convertView
					.findViewById(R.id.img_zan);
			
			// A value of "1" shows the open layout with count, praise and a tap through to the
			// detail screen; any other value shows the preferential text and the start~end time
			// range.
			if (seek_food_list.get(position).get("is_begin").equals("1")) {
				ln_cantry.setVisibility(View.VISIBLE);
				ln_can_notry.setVisibility(View.GONE);
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.img_seek_eat);
				TextView tv_num = (TextView) convertView
						.findViewById(R.id.seek_num);
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				imgParams.width = width;
				imgParams.height = width / 2;
				
				tv_num.setText(seek_food_list.get(position).get(
						"treasure_totalNumber"));
				TextView tv_zan = (TextView) convertView
						.findViewById(R.id.seek_zan);
				tv_zan.setText(seek_food_list.get(position).get("praise"));
				// An empty praise string hides the icon but keeps its space, so the layout does
				// not shift.
				if(seek_food_list.get(position).get("praise").equals("")){
					img_zan.setVisibility(View.INVISIBLE);
				}else{
					img_zan.setVisibility(View.VISIBLE);
				}
				imageLoader.displayImage(urls.get(position), imageView,
						dspoptions);
				// Opens SeekDetailActivity with this row's treasure_id as the "treasure_id" extra;
				// position is captured when the row is drawn.
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NewSeekClassActivity.this,
								SeekDetailActivity.class);
						intent.putExtra("treasure_id", seek_food_list
								.get(position).get("treasure_id"));
						startActivity(intent);
					}
				});
			} else {
				ImageView imageView = (ImageView) convertView
						.findViewById(R.id.img_seek_eat);
				RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
				imgParams.width = width;
				imgParams.height = width / 2;
				imageLoader.displayImage(urls.get(position), imageView,
						dspoptions);
				TextView tv_preferential = (TextView) convertView
						.findViewById(R.id.tv_preferential);
				TextView tv_begintime = (TextView) convertView
						.findViewById(R.id.try_time);
				tv_preferential.setText(seek_food_list.get(position).get("preferential"));
				tv_begintime.setText(seek_food_list.get(position).get("start_time")+"~"+seek_food_list.get(position).get("end_time"));
				
				ln_cantry.setVisibility(View.GONE);
				ln_can_notry.setVisibility(View.VISIBLE);
			}
			return convertView;

		}

	}

	/**
	 * Set to true only in code 23; until then, every full reload builds a new adapter.
	 */
	private boolean isUpate;
	/**
	 * True during the two-second window after the first back press; mHandler sets it back to
	 * false.
	 */
	private boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here, so it never reaches the default handling that would close only
		// this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// a second back press within two seconds quits the app
	private void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// After 2000 ms mHandler clears isExit, so a second press after that starts the window
			// over.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			// finish followed by System.exit ends the whole process, not just this screen.
			finish();
			System.exit(0);
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
}
