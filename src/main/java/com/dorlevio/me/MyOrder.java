/*
 * Shows the user's orders as a list of order cards, each holding a nested list of the goods in
 * that order. GetMyOrder posts the tokens to MyConstant.MY_ORDER on every onResume. Its response
 * listener flattens the JSON into three parallel lists indexed by order: list_order for header
 * fields, list_goods for each order's goods, and urls for each order's image addresses. The
 * handler then sets MyAdapter on the list. MyAdapter builds one GoodsItemAdapter per order row,
 * and that inner adapter reads the shared lists by the order index it was given.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrder extends BaseActivity{
	private LinearLayout ln_back;
	private ListView listView;
	/**
	 * One adapter instance is reused, and it reads the lists directly, so setting it again after
	 * the lists change makes the ListView rebuild its rows from the current data.
	 */
	private MyAdapter adapter = new MyAdapter();
	private RequestQueue mQueue;
	/**
	 * The outer index is the order position; each inner list holds that order's goods in response
	 * order and matches urls item for item.
	 */
	private ArrayList<ArrayList<HashMap<String, String>>> list_goods;
	private ArrayList<HashMap<String, String>> list_order;
	private ArrayList<ArrayList<String>> urls;
	String orderMessage;
	/**
	 * The pattern "#.0" prints one decimal and drops a leading zero, so 16 shows as "16.0" and 0.5
	 * as ".5".
	 */
	private DecimalFormat df = new DecimalFormat("#.0");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_myorder);
		mQueue = Volley.newRequestQueue(this);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initLoader runs here, before any goods row calls imageLoader.displayImage.
		initLoader();
		list_goods = new ArrayList<ArrayList<HashMap<String, String>>>();
		list_order = new ArrayList<HashMap<String, String>>();
		urls = new ArrayList<ArrayList<String>>();
		listView = (ListView) findViewById(R.id.list_myorder);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the orders each time the screen comes back
		// to the foreground; the response clears the lists first, so rows are not duplicated.
		GetMyOrder();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.stop();
	}
	public void GetMyOrder(){
		StringRequest GetMyOrderRequest=new StringRequest(Method.POST,
				MyConstant.MY_ORDER, new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						try {
							orderMessage = arg0;
							// This message sets the adapter before parsing, so the list is drawn
							// from whatever the lists still hold; the loop below sends it again
							// after each order is stored.
							handler.sendEmptyMessage(0);
							JSONObject object=new JSONObject(orderMessage);
							JSONArray array = object.getJSONArray("result");
							// Clearing happens only after "result" was read, so a response without
							// that key leaves the previous orders in place.
							urls.clear();
							list_goods.clear();
							list_order.clear();
							
							for (int i = 0; i < array.length(); i++) {
								HashMap<String, String> hashMap = new HashMap<String, String>();
								JSONObject array_object = array.getJSONObject(i);
								hashMap.put("order_id",array_object.getString("order_id"));
								hashMap.put("order_num",array_object.getString("order_num"));
								hashMap.put("member_id",array_object.getString("member_id"));
								hashMap.put("order_state",array_object.getString("order_state"));
								JSONArray goodsArray = array_object.getJSONArray("goods");
								ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
								ArrayList<String> goods_url = new ArrayList<String>();
								for (int j = 0; j < goodsArray.length(); j++) {
									JSONObject goodsArray_obj = goodsArray.getJSONObject(j);
									System.out.println("goodsArray_obj:" + goodsArray_obj.toString());
									HashMap<String, String> goodsMap = new HashMap<String,String>();
									goodsMap.put("goods_id", goodsArray_obj.getString("goods_id"));
									goodsMap.put("goods_name", goodsArray_obj.getString("goods_name"));
									goodsMap.put("goods_price", goodsArray_obj.getString("goods_price"));
									goodsMap.put("goods_discount", goodsArray_obj.getString("goods_discount"));
									goodsMap.put("buy_number", goodsArray_obj.getString("buy_number"));
									arrayList.add(goodsMap);
									goods_url.add(goodsArray_obj.getString("goods_image"));
								}
								urls.add(goods_url);
								list_goods.add(arrayList);
								// The three adds come after the inner loop, so a goods entry
								// missing a key throws before this order is stored and the three
								// lists keep equal length; orders parsed earlier stay listed.
								list_order.add(hashMap);
								handler.sendEmptyMessage(0);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// Any missing or mistyped key lands here, and the user sees a
							// network-error toast.
							showToast("网络异常，请稍后再试");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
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
		// Volley delivers the response to the listener above on the main thread, so the lists are
		// only touched there.
		mQueue.add(GetMyOrderRequest);
	}

	@SuppressLint("HandlerLeak") 
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Re-setting the same adapter makes the ListView ask getCount and getView again,
				// which picks up the refilled lists.
				listView.setAdapter(adapter);
				break;
			}
		}
	};
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_order.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MyOrder.this).inflate(R.layout.item_myorder_list, null);

			}
			// The nested list is looked up on every call because a recycled convertView may have
			// shown a different order; a new GoodsItemAdapter binds it to this position.
			ListView listView = (ListView) convertView.findViewById(R.id.myorder_list);
			listView.setAdapter(new GoodsItemAdapter(position));
			return convertView;
		}

	}
	/**
	 * Row 0 is the order header and rows 1 to n are that order's goods, so row p shows goods p-1
	 * and its image urls.get(index).get(p-1).
	 */
	class GoodsItemAdapter extends BaseAdapter{
		int index;
		GoodsItemAdapter(int position){
			index = position;
		}
		@Override
		public int getCount() {
			// The extra row is the header: an order with 2 goods yields 3 rows.
			return list_goods.get(index).size()+1;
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
		public View getView(int position,View convertView,ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored, so a header
			// layout is never reused as a goods row or the reverse.
			View view = null;
			if (position == 0) {//初始化第一项
				view = LayoutInflater.from(MyOrder.this).inflate(R.layout.item_myorder_list_head,null);
				TextView order_num = (TextView) view.findViewById(R.id.order_num);
				TextView order_statu = (TextView) view.findViewById(R.id.order_statu);
				order_num.setText(list_order.get(index).get("order_num"));
				// The order_state codes 0, 10, 20, 30 and 40 map to cancelled, unpaid, paid,
				// shipped and received; any other value leaves the layout's own text.
				if (list_order.get(index).get("order_state").equals("0")) {
					order_statu.setText("已取消");
				}
				if (list_order.get(index).get("order_state").equals("10")) {
					order_statu.setText("未付款");
				}
				if (list_order.get(index).get("order_state").equals("20")) {
					order_statu.setText("已付款");
				}
				if (list_order.get(index).get("order_state").equals("30")) {
					order_statu.setText("已经发货");
				}
				if (list_order.get(index).get("order_state").equals("40")) {
					order_statu.setText("已收货");
				}
			}else{//初始化其他项
				view = LayoutInflater.from(MyOrder.this).inflate(R.layout.item_myorder,null);
				TextView order_price = (TextView) view.findViewById(R.id.order_price);
				TextView tv_good_name = (TextView) view.findViewById(R.id.tv_good_name);
				TextView order_should_play = (TextView) view.findViewById(R.id.should_pay);
				TextView order_save = (TextView) view.findViewById(R.id.save_price);
				ImageView img = (ImageView) view.findViewById(R.id.img_my_order);
				imageLoader.displayImage(urls.get(index).get(position - 1), img, dspoptions);
				tv_good_name.setText(list_goods.get(index).get(position - 1).get("goods_name"));
				float price = Float.parseFloat(list_goods.get(index).get(position - 1).get("goods_price"));
				//打折
				float discount = Float.parseFloat(list_goods.get(index).get(position - 1).get("goods_discount"));
				// A discount of 0 is treated as factor 1, so save becomes 0 and the full price is
				// due.
				if (discount == 0) {
					discount = 1;
				}
				// The discount is a price factor: price 20 with discount 0.8 gives save 20 - 16 =
				// 4 and should_play 20 - 4 = 16, shown as "16.0".
				float save = price - (price * discount);
				float should_play = price - save;
				order_price.setText(df.format(price));
				// The saving goes through String.format instead of df, so 4 shows as "4.0" and 0.5
				// keeps its leading zero as "0.5".
				order_save.setText("优惠："+"￥"+String.format("%.1f", save));
				order_should_play.setText("实付："+"￥"+df.format(should_play));
			}
			return view;
		}
		
	}
}
