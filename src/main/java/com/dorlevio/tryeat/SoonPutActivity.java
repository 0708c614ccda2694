/*
 * Shows a paged list of goods images fetched with Volley from the try-eat list endpoint, and opens
 * a detail screen when a non-advertising row is tapped. GetTryEat loads page one and replaces the
 * rows, while GetNextTryEat appends the page held in nowPage. Both report back through handler
 * message codes, and those codes update the views and the paging flags; a reply that fails to
 * parse also triggers a re-login through GetToken. Pull-to-refresh and scrolling to the bottom
 * drive the requests. tryeat_list and urlList are kept index-parallel because the adapter reads
 * both by row position.
 */
package com.dorlevio.tryeat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.tool.PullToRefreshView.OnFooterRefreshListener;
import com.dorlevio.tool.PullToRefreshView.OnHeaderRefreshListener;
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

public class SoonPutActivity extends newBaseListActivity implements OnFooterRefreshListener,OnHeaderRefreshListener{


	
	/**
	 * Each map holds goods_id, goods_image and is_advertising as strings; urlList holds the same
	 * image at the same index.
	 */
	private List<HashMap<String, String>> tryeat_list;
	private String try_eat_message;
	private  ListView listView;
	private List<String> urlList=new ArrayList<String>();
	/**
	 * is_updata stays false until the first page is shown (case 0). onResume loads only while it
	 * is false, and GetTryEat uses it to choose between message 0 and message 5.
	 */
	private boolean is_updata=false,isgetmore=true;
	private RequestQueue mQueue;
	public String user_token,loginString,user,psw;
	public String server_token;
	public String is_success,reason;
	/**
	 * Both come from the page-one reply; nowPage is the page most recently requested, and case 6
	 * steps it back on failure.
	 */
	private int totalPage,nowPage;
	private PullToRefreshView mPullToRefreshView;
	private RelativeLayout rlt;
	private double h;
	private int width ,size;
	private HttpClientHelper helper; 
	private MyAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_put_today);
		initLoader();
		
		
		listView=(ListView) findViewById(android.R.id.list);
		rlt=(RelativeLayout) findViewById(R.id.rlt_looding);
		mQueue=Volley.newRequestQueue(this);
		
		// Row images are sized from this width, so a 1080 px wide screen gives 1080 by 540 images.
		width=getWindowManager().getDefaultDisplay().getWidth();
		
		helper=new HttpClientHelper();
		tryeat_list=new ArrayList<HashMap<String,String>>();
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnFooterRefreshListener(this);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
		
        // Paging is triggered by scrolling as well as by pulling the footer. isgetmore latches so
        // only one footer load starts per page, and it is re-armed in handler cases 1, 5 and 6.
        listView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				 
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Skipping the case where the top row is visible keeps a short list that fits on
				// screen from starting a page load by itself.
				if(firstVisibleItem!=0)
				{
					// With 20 rows and 5 visible, this is true once the first visible row is 15 or
					// more, that is, when the last row is on screen.
					if(firstVisibleItem >= totalItemCount - visibleItemCount)
					{
						if(isgetmore)
						{
							isgetmore=false;
							mPullToRefreshView.footerRefreshing();
						}
					}
				}
			}
        });
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Once a page has been shown, returning to the activity keeps the current rows instead of
		// reloading.
		if(is_updata==false)
		{
			GetTryEat();
		}
	}
	/**
	 * Appends without clearing, so urlList must be empty first or its indexes stop matching
	 * tryeat_list.
	 */
	public void init()
	{
		for (int i = 0; i < tryeat_list.size(); i++) {
				urlList.add(tryeat_list.get(i).get("goods_image"));
		}
	}
	public void GetTryEat()
	{
		
		StringRequest listRequest = new StringRequest(Method.POST, MyConstant.TRYEAT_LIST,new Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					
					try_eat_message = response;
					// Both lists are emptied before parsing, so a parse error leaves them empty or
					// partly filled; case 4 refreshes the adapter for that reason.
					tryeat_list.clear();
					urlList.clear();
					JSONObject reslut=new JSONObject(try_eat_message);
					totalPage=reslut.getInt("totalPage");
					nowPage=reslut.getInt("nowPage");
					JSONArray eat_arr=reslut.getJSONArray("goods");
					for(int i=0;i<eat_arr.length();i++)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("goods_id",eat_arr.getJSONObject(i).getString("goods_id"));
						map.put("goods_image",eat_arr.getJSONObject(i).getString("goods_image"));
						map.put("is_advertising",eat_arr.getJSONObject(i).getString("is_advertising"));
						tryeat_list.add(map);
						urlList.add(eat_arr.getJSONObject(i).getString("goods_image"));
					}
					// When is_updata is true an adapter already exists (header refresh), so
					// message 5 only notifies it; otherwise message 0 builds the adapter.
					if(is_updata)
					{
						handler.sendEmptyMessage(5);
					}
					else
					{
						handler.sendEmptyMessage(0);
					}
					
					
				} catch (JSONException e) { 
					// A reply that cannot be parsed is handled as an expired login in case 4.
					handler.sendEmptyMessage(4);
					e.printStackTrace();
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				handler.sendEmptyMessage(2);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page","1");
				map.put("type","3");
				return map;
			}
		};
		mQueue.add(listRequest);
	}
	/**
	 * Fetches the page in nowPage, which onFooterRefresh has already advanced, and appends its
	 * rows after the existing ones.
	 */
	public void GetNextTryEat()
	{
		
		StringRequest nextPageRequest = new StringRequest(Method.POST, MyConstant.TRYEAT_LIST,new Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					
					try_eat_message = response;
					
					JSONObject reslut=new JSONObject(try_eat_message);
					JSONArray eat_arr=reslut.getJSONArray("goods");
					for(int i=0;i<eat_arr.length();i++)
					{
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("goods_id",eat_arr.getJSONObject(i).getString("goods_id"));
						map.put("goods_image",eat_arr.getJSONObject(i).getString("goods_image"));
						map.put("is_advertising",eat_arr.getJSONObject(i).getString("is_advertising"));
						tryeat_list.add(map);
						urlList.add(eat_arr.getJSONObject(i).getString("goods_image"));
						adapter.notifyDataSetChanged();
					}
					handler.sendEmptyMessage(1);
					  
					
				} catch (JSONException e) {
					// Parse errors and network errors both go to case 6, which rolls nowPage back
					// so the same page is asked for next time.
					handler.sendEmptyMessage(6);
					e.printStackTrace();
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(6);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page",nowPage+"");
				map.put("type","3");
				return map;
			}
		};
		mQueue.add(nextPageRequest);
	}
	/**
	 * Logs in with the user and psw loaded in case 4 and stores the returned tokens in MyConstant
	 * statics for later requests. It does not reload the list itself, and a network error is
	 * ignored.
	 */
	public void GetToken ()
	{
		StringRequest logintRequest = new StringRequest(Method.POST, MyConstant.USER_LOGIN,
				new Listener<String>() {

					@Override
					public void onResponse(String response) {
						try { 
							loginString = response;
							JSONObject reslutget = new JSONObject(loginString);
							is_success = reslutget.getString("is_success");
							reason = reslutget.getString("reason");
							// Keys are read in order, so a missing is_success or reason throws
							// before either token is written, and the old tokens stay.
							MyConstant.SERVER_TOKEN=reslutget.getString("server_token");
							MyConstant.USER_TOKEN=reslutget.getString("user_token");
							if (is_success.equals("0")) {

								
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
	/**
	 * After a one-second delay, resets paging and reloads page one. The header closes as soon as
	 * the request is queued, not when the reply arrives.
	 */
	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				nowPage=1;
				GetTryEat();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	/**
	 * With totalPage 3, footer loads fetch pages 2 and 3; after that nowPage equals totalPage and
	 * the footer just closes. isgetmore then stays false, so scrolling no longer triggers loads
	 * until case 5 re-arms it.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(nowPage < totalPage)
				{
					nowPage++;
					GetNextTryEat();
					
				}
				else
				{
					mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
	}

	/**
	 * Back is always consumed here and routed to the double-press exit.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exit();
			returnvalue = true;
		} else {
			returnvalue = super.onKeyDown(keyCode, event);
		}
		return returnvalue;
	}
	private boolean isExit = false;
	/**
	 * Clears the exit flag two seconds after the first back press.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	/**
	 * The first press shows a toast and arms the flag. A second press within two seconds finishes
	 * the activity and ends the process with System.exit(0).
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
	
	
	
	/**
	 * Message codes: 0 first page shown, 1 next page appended, 2 network error on page one, 3
	 * badge visibility, 4 unparsable page-one reply, 5 page one reloaded, 6 next page failed.
	 * Created on the main thread, so the cases run there.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case 0:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// From here on onResume no longer reloads, and later GetTryEat replies take case
				// 5.
				is_updata=true;
				adapter=new MyAdapter();
				setListAdapter(adapter);
				break;
			case 1:
				// nowPage was already advanced in onFooterRefresh
				if(nowPage < totalPage)
				{
					isgetmore=true;
				}
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			// Only the initial load reports network errors to the user. A failed next page (6)
			// closes the footer and steps back to that page without a message.
			case 2:
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				showToast("网络异常，请稍后再试");
				break;
			case 3:
				// Shows the badge view on MainActivity only when MyConstant.NEW_TRYEAT is "1"; any
				// other value hides it.
				if(MyConstant.NEW_TRYEAT.equals("1"))
				{
					MainActivity.textView.setVisibility(View.VISIBLE);
				}
				else
				{
					MainActivity.textView.setVisibility(View.INVISIBLE);
				}
				break;
			case 4://重新登录
				listView.setVisibility(View.VISIBLE);
				rlt.setVisibility(View.GONE);
				// GetTryEat cleared the lists before the reply failed to parse
				if(adapter!=null)
				{
					adapter.notifyDataSetChanged();
				}
				// GetToken is called only when both a user and a password are stored in the login
				// preferences.
				SharedPreferences pref=getSharedPreferences("login", MODE_PRIVATE);
				user=pref.getString("user", "");
		        psw=pref.getString("psw",  "");
		        if(!user.equals("") && !psw.equals(""))
		        {
		        	GetToken();
		        }
				break;
			case 5:
				// Page one was reloaded into the existing adapter, so scroll paging is re-armed.
				isgetmore=true;
				adapter.notifyDataSetChanged();
				break;
			// nowPage is rolled back here, so the next footer load asks for the failed page again.
			case 6:
				nowPage--;
				isgetmore=true;
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			}
		}
	};
	
	
	/**
	 * getCount follows tryeat_list, and images come from urlList at the same position. getItem
	 * returns null and getItemId returns 0, so callers cannot rely on either.
	 */
	class MyAdapter extends BaseAdapter
	{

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
			if(convertView==null)
			{
				convertView=LayoutInflater.from(SoonPutActivity.this).inflate(R.layout.eat_picture_item, null);
			}
			ImageView imageView=(ImageView) convertView.findViewById(R.id.img_eat_show);
			// The image is forced to the screen width and half that height, a 2:1 banner.
			RelativeLayout.LayoutParams lParams=(RelativeLayout.LayoutParams) imageView.getLayoutParams();
			lParams.width=width;
			lParams.height=width/2;
			
			// imageLoader and dspoptions are inherited from newBaseListActivity.
			imageLoader.displayImage(urlList.get(position), imageView,dspoptions);
			// The listener is replaced on every bind, so a recycled view always opens its current
			// position.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row whose is_advertising is anything other than "0" does nothing.
					if(tryeat_list.get(position).get("is_advertising").equals("0"))
					{
						Intent intent=new Intent(SoonPutActivity.this, TryEatDetailActivity.class);
						intent.putExtra("goods_id", tryeat_list.get(position).get("goods_id"));
						startActivity(intent); 
					}
				}
			});
			return convertView;
		}
		
	}

}
