/*
 * Loads a list of treasure categories from the server each time the screen resumes, puts a fixed
 * "热门" entry with ids "0" in front, and shows the entries both as TabHost tabs and as cells in a
 * horizontal strip. The Volley callbacks fill treasure_array and post a message to the handler. On
 * the first success the handler creates one tab per entry, tagged by its index, and attaches the
 * adapter; later loads only refresh the strip. Tapping a cell highlights it, passes its tc_id to
 * NewSeekClassActivity through a static field, and switches to the tab with the same index tag.
 * Touch positions recorded in dispatchTouchEvent let a tap be told apart from a horizontal drag.
 */
package com.dorlevio.seek;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.HorizontalListView;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewSeekActivity1 extends TabActivity{
	private RequestQueue mQueue;
	private HttpClientHelper helper;
	/**
	 * Each entry holds treasure_id, tc_id and treasure_desc, and index 0 is the fixed hot entry,
	 * so list positions match tab tags. The handler, the adapter and the click listener all read
	 * this list.
	 */
	private ArrayList<HashMap<String, String>> treasure_array;
	String treasure_str;
	private HorizontalListView horizontalListView;
	private TextView tv_tittle;
	private MyAdapter adapter;
	/**
	 * Index of the highlighted cell. It starts at 0, so the first entry stays highlighted until a
	 * tap.
	 */
	private int click_position;
	/**
	 * False until the first successful load. It makes the handler build tabs only once, so later
	 * reloads from onResume do not add them again.
	 */
	private boolean is_updata;
	private TabHost m_TabHost;
	/**
	 * X positions of the latest down and up touches, compared in the cell click listener.
	 */
	float donw_x;
	float up_x;
	/**
	 * Display width in pixels; each cell label gets a fifth of it, so about five cells fit across.
	 */
	private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newseekactivity1);
		mQueue = Volley.newRequestQueue(this);
		m_TabHost = getTabHost();
		m_TabHost.setCurrentTabByTag("0");
		helper = new HttpClientHelper();
		treasure_array = new ArrayList<HashMap<String, String>>();
		tv_tittle = (TextView) findViewById(R.id.activity_tittle_tv);
		horizontalListView = (HorizontalListView) findViewById(R.id.hor);
		adapter = new MyAdapter();
		// 屏幕的宽度
		WindowManager wm = this.getWindowManager();
		 width = wm.getDefaultDisplay().getWidth();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		GetTreasure();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}

	public void GetTreasure() {
		StringRequest classRequest = new StringRequest(Request.Method.POST, MyConstant.TREASURE_CLASS,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						try {
							treasure_str = arg0;
							// Cleared on every response so a reload replaces the entries rather
							// than appending to them.
							treasure_array.clear();
							JSONArray array = new JSONObject(treasure_str).getJSONArray("result");
							// With n server items the list ends up with n+1 entries, and the tabs
							// are tagged "0" to "n".
							HashMap<String, String> hashMaphot = new HashMap<String, String>();
							hashMaphot.put("treasure_id", "0");
							hashMaphot.put("tc_id", "0");
							hashMaphot.put("treasure_desc", "热门");
							treasure_array.add(hashMaphot);
							for (int i = 0; i < array.length(); i++) {
								JSONObject oJsonObject = array.getJSONObject(i);
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("treasure_id", oJsonObject.getString("treasure_id"));
								hashMap.put("tc_id", oJsonObject.getString("tc_id"));
								hashMap.put("treasure_desc", oJsonObject.getString("treasure_desc"));
								treasure_array.add(hashMap);

							}
							// The first response sends 1 to build tabs; every later one sends 2 to
							// redraw the strip.
							if (is_updata) {
								handler.sendEmptyMessage(2);
							} else {
								handler.sendEmptyMessage(1);
							}

						} catch (JSONException e) {
							// Malformed JSON or a missing key is reported with the same toast as a
							// network failure.
							handler.sendEmptyMessage(3);
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(3);
					}

				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				// Volley sends these pairs as form fields in the POST body.
				map.put("sy", "1");
				return map;
			}
		};
		mQueue.add(classRequest);
	}

	/**
	 * Network callbacks only update data; this handler does the UI work. Message 1 is the first
	 * load and builds the tabs, message 2 redraws the list, message 3 says the load failed.
	 */
	Handler handler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				is_updata = true;
				for (int i = 0; i < treasure_array.size(); i++) {
					m_TabHost.addTab(m_TabHost.newTabSpec(i + "").setIndicator(treasure_array.get(i).get("treasure_desc"))
							.setContent(new Intent(NewSeekActivity1.this, NewSeekClassActivity.class)));
				}
				horizontalListView.setAdapter(adapter);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 3:
				Toast.makeText(NewSeekActivity1.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Only records positions; the event is still dispatched normally by the super call.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			up_x = ev.getX();
			break;
		case MotionEvent.ACTION_DOWN:
			donw_x = ev.getX();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return treasure_array.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(NewSeekActivity1.this).inflate(R.layout.item_hor, null);
			TextView textView = (TextView) view.findViewById(R.id.tv);
			ImageView imageView = (ImageView) view.findViewById(R.id.img);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
			// For example, on a 1080 pixel wide screen each label is 216 pixels wide.
			params.width = width / 5;
			textView.setText(treasure_array.get(position).get("treasure_desc"));
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Only treat as a click when the finger barely moved (not a horizontal scroll)
					if (Math.abs(donw_x - up_x) < 10f) {

						// A drag from x=100 to x=160 differs by 60 and is ignored, while 100 to
						// 104 counts as a tap.
						click_position = position;
						// Every tab uses the same intent, so the category reaches
						// NewSeekClassActivity through this static field, which is set before the
						// tab switch.
						NewSeekClassActivity.tc_id = treasure_array.get(position).get("tc_id");
						m_TabHost.setCurrentTabByTag(position + "");
						// Redraws all cells so the highlight moves to the tapped one.
						adapter.notifyDataSetChanged();
					}
				}
			});
			// The selected cell shows the nroller background; every other cell shows nocolor_line.
			if (click_position == position) {
				imageView.setBackgroundResource(R.drawable.nroller);
			} else {
				imageView.setBackgroundResource(R.drawable.nocolor_line);
			}
			return view;
		}

	}
}
