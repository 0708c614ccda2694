/*
 * Lets the user pick a province, then a city, then an area, fetching each level from MY_ADDRESS on
 * a worker thread. Each tap records the chosen name and id and starts a fetch for its children.
 * The Handler installs the reply as the next level's list and adds header rows that show the
 * chosen parents. Choosing an area, or reaching a city with no areas, returns the names joined
 * together as "detail_area" and the ids joined by commas as "detail_id", then finishes. Back steps
 * up one level, or closes the screen at the top level.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SelectDressActivity extends BaseActivity {
	//页头
	private LinearLayout ln_back;
	private ListView listview;
	/**
	 * Two header rows, view for the chosen province and view1 for the chosen city; the same two
	 * instances are added to and removed from the list as the level changes.
	 */
	View view1,view;
	/**
	 * Parent area id for the next fetch; 0 asks for the top level.
	 */
	private  int id =0;
	/**
	 * Level currently shown: 0 provinces, 1 cities, 2 areas.
	 */
	private  int area_index =0;
	/**
	 * Set only by the back button; when it equals area_index, the redraw removes the old headers
	 * first.
	 */
	private int back_index =0;
	private ArrayList<HashMap<String, String>> province_list,city_list,area_list;
	private String city;
	private String province;
	private String area;
	private String all_adress;
	private String province_id;
	private String city_id;
	private String area_id;
	/** The fetch whose answer is still awaited; back or a later tap drops the earlier one. */
	private MyAdressThread fetching;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setFullNoTittle(this);
		setContentView(R.layout.activity_selectadress);
		view = LayoutInflater.from(this).inflate(R.layout.item_adress, null);
		view1 = LayoutInflater.from(this).inflate(R.layout.item_adress, null);
		province_list = new ArrayList<HashMap<String,String>>();
		city_list = new ArrayList<HashMap<String,String>>();
		area_list = new ArrayList<HashMap<String,String>>();
		listview = (ListView) findViewById(R.id.list_adress);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				fetching = null;
				// Example: at level 2, back sets area_index to 1 and sends message 0, which
				// redraws city_list from memory with only the province header; at level 1 it goes
				// to 0 and both headers are removed.
				if (area_index>0) {
					area_index --;
					if (area_index ==0) {
						back_index = area_index;
						handler.sendEmptyMessage(0);
					}
					if (area_index ==1) {
						back_index = area_index;
						handler.sendEmptyMessage(0);
					}
				}else {
					finish();
				}
				
			}
		});
		

		// First fetch, for level 0 with id still 0.
		new MyAdressThread(0).start();
	}
	//所在区域
	class MyAdressThread extends Thread {
		// The level being fetched and its rows; area_index moves to it only when the rows arrive.
		int index;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		MyAdressThread(int index) {
			this.index = index;
			// The constructor runs on the caller's thread, which is the main thread for every call
			// shown, so fetching is written only there.
			fetching = this;
		}

		@Override
		public void run() {
			super.run();
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("area_id", id+""));
				// Runs on a worker thread; id is the parent area chosen last, so 0 requests the
				// top level. The rows go to the main thread, which alone changes the shown lists.
				all_adress = helper.HttpPost(MyConstant.MY_ADDRESS, params);
				// all_adress is a field written from the worker thread; only the rows collected in
				// list are handed on.
				JSONArray array = new JSONObject(all_adress).getJSONArray("address");
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("area_id", object.getString("area_id"));
					hashMap.put("area_name", object.getString("area_name"));
					list.add(hashMap);
				}
				// The thread itself goes as obj so that the Handler can compare it with fetching
				// and get its index and list.
				handler.obtainMessage(1, this).sendToTarget();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// Protocol, IO and JSON failures all send message 2, which shows a network toast
				// and leaves the current level on screen.
				handler.obtainMessage(2, this).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				handler.obtainMessage(2, this).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				handler.obtainMessage(2, this).sendToTarget();
			}
		}
	}
	/**
	 * Message 1 brings a fetched level and 2 a failed fetch; both count only for the fetch still
	 * awaited. back_index matches area_index only when the user has gone back, which is when old
	 * headers must be removed before new ones are added.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// Message 0 comes from the back button and carries no data; it skips the list update
			// and only redraws the level already stored.
			if (msg.what != 0) {
				if (msg.obj != fetching) {
					return;
				}
				fetching = null;
				if (msg.what == 2) {
					showToast("网络异常，请稍后再试");
					return;
				}
				MyAdressThread thread = (MyAdressThread) msg.obj;
				// Example: a fetch started from a province tap has index 1, so its rows become
				// city_list and area_index becomes 1.
				area_index = thread.index;
				if (area_index ==0) {
					province_list = thread.list;
				}
				if (area_index ==1) {
					city_list = thread.list;
				}
				if (area_index ==2) {
					area_list = thread.list;
				}
			}
			if (area_index ==0) {
				if (back_index ==0) {
					// On the first load or after going back to provinces, both headers are removed
					// so the province list shows no parent rows.
					listview.setAdapter(null);
					listview.removeHeaderView(view);
					listview.removeHeaderView(view1);
				}
				listview.setAdapter(new AdressAdapter(province_list));
			}
			if (area_index ==1) {
				TextView tv_item = (TextView) view.findViewById(R.id.adress_item);
				// The province header is filled from the province chosen in the adapter's click
				// handler.
				tv_item.setBackgroundColor(Color.parseColor("#d5d5d5"));
				tv_item.setText(province);
				listview.setAdapter(null);
				// Coming back from level 2 removes both headers, so view is not added twice and
				// the city header disappears.
				if (back_index ==1) {
					listview.removeHeaderView(view);
					listview.removeHeaderView(view1);
				}
				listview.addHeaderView(view);
				listview.setAdapter(new AdressAdapter(city_list));
			}
			if (area_index ==2) {
				// An empty area list means the chosen city has no areas, so the result carries two
				// names and two ids, for example province_id "1" and city_id "5" give "1,5".
				if (area_list.size()!=0) {
					TextView tv_item = (TextView) view1.findViewById(R.id.adress_item);
					tv_item.setBackgroundColor(Color.parseColor("#e5e5e5"));
					tv_item.setText(city);
					listview.setAdapter(null);
					listview.addHeaderView(view1);
					listview.setAdapter(new AdressAdapter(area_list));
				} else {
					String  detail_area = province+city;
					String detail_id = province_id+","+city_id;
					Intent intent = new Intent();
					intent.putExtra("detail_area", detail_area);
					intent.putExtra("detail_id", detail_id);
					setResult(0, intent);
					finish();
				}
			}

		};
	};
	
	class AdressAdapter extends BaseAdapter {
		/**
		 * getCount uses this list, but getView reads the list for the current area_index; the
		 * Handler always builds the adapter from that same list.
		 */
		ArrayList<HashMap<String, String>> list ;
		AdressAdapter(ArrayList<HashMap<String, String>> list) {
			this.list = list;
		}
		@Override
		public int getCount() {
			return list.size();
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
				convertView = LayoutInflater.from(SelectDressActivity.this).inflate(
						R.layout.item_adress, null);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.adress_item);
			if (area_index ==0) {
				textView.setText(province_list.get(position).get("area_name"));
			}
			if (area_index ==1) {
				textView.setText(city_list.get(position).get("area_name"));
			}
			if (area_index ==2) {
				textView.setText(area_list.get(position).get("area_name"));
			}
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					System.out.println("index"+area_index);
					
					if (area_index ==0) {
						// The id must be integer text, because it is parsed into id for the next
						// fetch, while the text form is kept for the result.
						id = Integer.parseInt(province_list.get(position).get("area_id"));
						province = province_list.get(position).get("area_name");
						province_id = province_list.get(position).get("area_id");
						// area_index is always below 2 inside these branches, so the next level is
						// always fetched.
						if (area_index <2) {
							new MyAdressThread(area_index + 1).start();
						}
					}else if (area_index ==1) {
						id = Integer.parseInt(city_list.get(position).get("area_id"));
						city = city_list.get(position).get("area_name");
						city_id = city_list.get(position).get("area_id");
						if (area_index <2) {
							new MyAdressThread(area_index + 1).start();
						}
					}else if (area_index ==2) {
						area = area_list.get(position).get("area_name");
						area_id = area_list.get(position).get("area_id");
						// Names are joined with no separator and ids with commas, for example ids
						// "1", "5" and "9" give "1,5,9".
						String detail_area = province+city+area;
						String detail_id = province_id+","+city_id+","+area_id;
						Intent intent = new Intent();
						intent.putExtra("detail_area", detail_area);
						intent.putExtra("detail_id", detail_id);
						setResult(0, intent);
						finish();
					}
				}
			});
			return convertView;
		}
		
	}

}
