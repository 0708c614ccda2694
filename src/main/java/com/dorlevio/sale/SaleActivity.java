/*
 * Shows a paged grid of sale goods loaded over HTTP with Volley, filtered by a category picked
 * from a collapsible grid of types. onResume fires GetSellMessage and GetType; their response
 * callbacks fill sale_list/urlList and type_list and then post a message code to handler, which
 * toggles the empty-state view and attaches or refreshes the adapters. Pulling up the footer
 * advances nowPage and GetNextSell appends the next page, while a failure rolls nowPage back.
 * gc_id and selcet_cho are set by clicks on category cells and read by the request parameters and
 * by cell drawing. The back key must be pressed twice within two seconds to leave.
 */
package com.dorlevio.sale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.NotScrollGridView;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 特卖
 * 
 */
public class SaleActivity extends BaseActivity  implements PullToRefreshView.OnFooterRefreshListener,PullToRefreshView.OnHeaderRefreshListener {

	public String user;
	public String psw;
	public String loginString;//登录返回
	public String is_success;//登录是否成功
	public String reason;//登录失败原因
	public String server_token;//公共信息
	public String user_token;//用户信息
	/**
	 * Image URLs in the same order as sale_list; MyGridViewAdapter counts cells by urlList but
	 * reads text from sale_list at the same position, so both lists must be cleared and appended
	 * together.
	 */
	private List<String> urlList=new ArrayList<String>();
	private PullToRefreshView mPullToRefreshView;//勾拉刷新
	/**
	 * Both are overwritten from each goods response; onFooterRefresh compares them to decide
	 * whether another page exists, and while both are still 0 no next page is requested.
	 */
	private int nowPage,totalPage;

	private TextView tv_tittle;
	private double width, height;
	private HttpClientHelper helper;// 网络工具类
	private GridView gridView;
	private List<HashMap<String, String>> sale_list;
	private MyGridViewAdapter gridViewAdapter;
	String sell_message;
	private RelativeLayout rlt_nothing;

	private ImageView sale_type;
	private LinearLayout ln_img;
	private boolean isHide=true;
	private TypesAdapter typesAdapter;
	private NotScrollGridView notScrollGridView;
	private List<HashMap<String, String>> type_list;
	String typeString;
	/**
	 * Number of category cells requested from TypesAdapter: 4 when collapsed, type_list.size()
	 * when expanded.
	 */
	private int types_count=4;
	boolean is_hide=true;
	/**
	 * Category id sent with every goods request; "0" matches the fixed first entry that GetType
	 * inserts, so the first load and a tap on that entry ask for the same data.
	 */
	private String gc_id="0";
	/**
	 * Position of the highlighted category cell; -1 matches no position, so nothing is highlighted
	 * until a cell is tapped.
	 */
	private int selcet_cho=-1;
	private RequestQueue mQueue;
	private String collect_message,collect_reason,collect_success;
	
	/**
	 * Receives the codes posted by the network callbacks: 0 first page parsed, 1 next page
	 * appended, 2 next page failed, 3 first page unparsable, 5 reload both lists, 33 types parsed,
	 * 44 collect result.
	 */
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 0:
				// An empty first page hides the pull-to-refresh container and shows the
				// placeholder layout instead.
				if (sale_list.size()==0) {
					rlt_nothing.setVisibility(View.VISIBLE);
					mPullToRefreshView.setVisibility(View.GONE);
				}else {
					rlt_nothing.setVisibility(View.GONE);
					mPullToRefreshView.setVisibility(View.VISIBLE);
				}
				
				// The goods adapter is created on the first successful load only; later loads
				// reuse it and just notify it.
				if (gridViewAdapter==null) {
					gridViewAdapter = new MyGridViewAdapter();
					gridView.setAdapter(gridViewAdapter);
				}else {
					gridViewAdapter.notifyDataSetChanged();
				}
				
				break;

			case 1:
				gridViewAdapter.notifyDataSetChanged();
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 2:// 下一页加载失败
				// onFooterRefresh raised nowPage before sending the request, so lowering it here
				// lets the next pull ask for the same page again.
				nowPage--;
				mPullToRefreshView.onFooterRefreshComplete();
				showToast("网络异常，请稍后再试");
				break;
				
			case 3:// 重新登录
				// Re-login reads the credentials kept in the "login" preferences and only sends
				// them when both user and password are non-empty.
				SharedPreferences sPreferences = getSharedPreferences("login",
						MODE_PRIVATE);
				user = sPreferences.getString("user", "");
				psw = sPreferences.getString("psw", "");
				if (!user.equals("") && !psw.equals("")) {
					Login();
				}
				break;
				
				
			case 5://重新获取数据
				GetType();
				GetSellMessage();
				break;
			case 33:
				// Setting the adapter again makes the category grid rebuild from the refreshed
				// type_list.
				notScrollGridView.setAdapter(typesAdapter);
				break;
				
			case 44://实现收藏功能
				 // Shows collect_reason, and when collect_success is "1" reloads the first page so
				 // the love icons follow the new is_collect values.
				 showToast(collect_reason);
				 if (collect_success.equals("1")) {
						 GetSellMessage();
					}
			default:
				break;
			}
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sales);
		initLoader();
		init();
		// Created here so it exists before onResume, which runs after onCreate and sends the first
		// requests through it.
		mQueue = Volley.newRequestQueue(this);
		
		// init() must run first because it looks up mPullToRefreshView.
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the goods list is reset to page 1 of the current
		// gc_id each time.
		GetSellMessage();
		GetType();
	}
	
	public void init(){
		tv_tittle=(TextView)findViewById(R.id.activity_tittle_tv);
		tv_tittle.setText("特卖");
		rlt_nothing=(RelativeLayout)findViewById(R.id.rlt_nothing);
		
		width = getWindowManager().getDefaultDisplay().getWidth();
		height = getWindowManager().getDefaultDisplay().getHeight();
		sale_list=new ArrayList<HashMap<String,String>>();
		type_list=new ArrayList<HashMap<String,String>>();
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		helper = new HttpClientHelper();
		gridView = (GridView) findViewById(R.id.sales_gv);

		sale_type=(ImageView)findViewById(R.id.sale_type);
		ln_img=(LinearLayout)findViewById(R.id.ln_img);
		notScrollGridView =(NotScrollGridView) findViewById(R.id.sales_type);
		typesAdapter = new TypesAdapter();
		ln_img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 展开或收起商品类型
				if (is_hide) {
					// Expanding asks for every type; collapsing goes back to one row of 4, and
					// notifyDataSetChanged makes the grid redraw with the new count.
					types_count=type_list.size();
					typesAdapter.notifyDataSetChanged();
					sale_type.setImageResource(R.drawable.sale_down);
					is_hide=false;
				}else {
					types_count=4;
					typesAdapter.notifyDataSetChanged();
					sale_type.setImageResource(R.drawable.sale_up);
					is_hide=true;
				}
			}
		});
	}
	
	/**
	 * 获取商品列表的方法
	 */
	public void GetSellMessage(){
		// Always asks for page 1 of gc_id and clears both lists in the response before refilling
		// them, so it replaces the grid rather than appending.
		StringRequest sellMessageRequest = new StringRequest(Method.POST, MyConstant.SPECIALSELL_GOODS, new Response.Listener<String>(){	
			@Override
			public void onResponse(String response) {
				try {
					sell_message = response;//商品信息
					sale_list.clear();
					urlList.clear();
					JSONObject object = new JSONObject(sell_message);
					// nowPage is taken from the server's answer rather than from the page that was
					// requested.
					totalPage = object.getInt("totalPage");
					nowPage=object.getInt("nowPage");
					JSONArray aJsonArray = object.getJSONArray("goods");
					for (int i = 0; i < aJsonArray.length(); i++) {
					JSONObject arryjObject = aJsonArray.getJSONObject(i);					
				    HashMap<String, String> hashMap = new HashMap<String, String>();
				    hashMap.put("goods_id", arryjObject.getString("goods_id"));
					hashMap.put("goods_name", arryjObject.getString("goods_name"));
					hashMap.put("goods_price", arryjObject.getString("goods_price"));
					hashMap.put("goods_discount", arryjObject.getString("goods_discount"));
					hashMap.put("item_image", arryjObject.getString("item_image"));
					hashMap.put("goods_unit", arryjObject.getString("goods_unit"));
					hashMap.put("collect", arryjObject.getString("collect"));
					hashMap.put("is_collect", arryjObject.getString("is_collect"));//是否已经被收藏
					 urlList.add(arryjObject.getString("item_image"));
					sale_list.add(hashMap);
				 	}
					handler.sendEmptyMessage(0);
				} catch (JSONException e) {
					// Any JSON error, including a missing key in one item, sends code 3 and leaves
					// the lists holding only the items parsed before it.
					handler.sendEmptyMessage(3); 
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}){
			 @Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// getParams is called when Volley sends the request, so the current
				// MyConstant.SERVER_TOKEN and gc_id are used, including a token replaced by Login.
				Map<String,String> map=new HashMap<String, String>() ;
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page", "1");
				map.put("gc_id", gc_id);
				return map;
			}
		};
		mQueue.add(sellMessageRequest);
	}
	
	
	/**
	 * 获取下一页数据的方法
	 */
	public void GetNextSell(){
		// Appends to the existing lists without clearing them; the page sent is nowPage, already
		// raised by onFooterRefresh. Example: after page 1 of 3, a pull sets nowPage to 2 and this
		// posts page=2.
		StringRequest sellMessageRequest = new StringRequest(Method.POST, MyConstant.SPECIALSELL_GOODS, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					sell_message = response;//商品信息
					JSONObject object = new JSONObject(sell_message);
					totalPage = object.getInt("totalPage");
					nowPage=object.getInt("nowPage");
					JSONArray aJsonArray = object.getJSONArray("goods");
					for (int i = 0; i < aJsonArray.length(); i++) {
					JSONObject arryjObject = aJsonArray.getJSONObject(i);					
				    HashMap<String, String> hashMap = new HashMap<String, String>();
				    hashMap.put("goods_id", arryjObject.getString("goods_id"));
					hashMap.put("goods_name", arryjObject.getString("goods_name"));
					hashMap.put("goods_price", arryjObject.getString("goods_price"));
					hashMap.put("goods_discount", arryjObject.getString("goods_discount"));
					hashMap.put("item_image", arryjObject.getString("item_image"));
					hashMap.put("goods_unit", arryjObject.getString("goods_unit"));
					hashMap.put("collect", arryjObject.getString("collect"));
					hashMap.put("is_collect", arryjObject.getString("is_collect"));//是否已经被收藏
					urlList.add(arryjObject.getString("item_image"));
					sale_list.add(hashMap);
					// The grid is notified after each appended item; code 1 notifies once more and
					// closes the footer.
					gridViewAdapter.notifyDataSetChanged();
				 	}
					handler.sendEmptyMessage(1);
				} catch (JSONException e) {
					// A parse error and a network error both end in code 2, which undoes the page
					// increment.
					handler.sendEmptyMessage(2);
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				handler.sendEmptyMessage(2);
			}
		}){
			 @Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String, String>() ;
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("page", nowPage+"");
				map.put("gc_id", gc_id);
				return map;
			}
		};
		mQueue.add(sellMessageRequest);
	}
	

	
	
	/**
	 * 商品的适配器
	 * 
	 *
	 */
	class MyGridViewAdapter extends BaseAdapter{
		/**
		 * Caches a cell's child views in its tag so findViewById runs only when the cell is first
		 * inflated.
		 */
		class ViewHolder{
			ImageView imageView;
			ImageView img_love;
			TextView tv_price,tv_name,tv_collect;
		}
		

		
		@Override
		public int getCount() {
			// Count comes from urlList; getView then indexes sale_list by the same position.
			return urlList.size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects or ids are exposed; getView reads straight from the lists.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			if (convertView==null) {
				convertView=LayoutInflater.from(SaleActivity.this).inflate(R.layout.sale_gridview_item, null);
				
				holder=new ViewHolder();
				holder.imageView=(ImageView)convertView.findViewById(R.id.grid_img);
				holder.tv_price=(TextView)convertView.findViewById(R.id.sale_goods_price);
				holder.tv_name=(TextView)convertView.findViewById(R.id.sale_goods_name);
				holder.tv_collect=(TextView)convertView.findViewById(R.id.sale_goods_collect);
				holder.img_love=(ImageView)convertView.findViewById(R.id.love);

				convertView.setTag(holder);			
			}else 
				holder=(ViewHolder)convertView.getTag();	



			// imageLoader and dspoptions are not declared in this class and come from
			// BaseActivity.
			imageLoader.displayImage(urlList.get(position), holder.imageView, dspoptions);
			// Price and unit are joined with no separator, e.g. "12.5" followed by the unit text.
			holder.tv_price.setText(sale_list.get(position).get("goods_price")+sale_list.get(position).get("goods_unit"));
			holder.tv_name.setText(sale_list.get(position).get("goods_name"));
			holder.tv_collect.setText(sale_list.get(position).get("collect"));

			// A new listener is set on each bind so that it captures the position the recycled
			// cell now shows.
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(SaleActivity.this,SaleDetailActivity.class);
					intent.putExtra("goods_id", sale_list.get(position).get("goods_id"));
					startActivity(intent);
				}
			});
			
			// Only the exact string "1" selects the love drawable; any other value shows
			// cancel_love.
			if (sale_list.get(position).get("is_collect").equals("1")) {
				holder.img_love.setImageResource(R.drawable.love);
			}else {
				holder.img_love.setImageResource(R.drawable.cancel_love);
			}
			
			return convertView;
		}
		
	}
	
	
	/**
	 * Category grid whose visible cell count follows types_count; tapping a cell changes the goods
	 * filter.
	 */
	class TypesAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The collapse state (types_count) decides how many cells are drawn, but never more
			// than type_list holds.
			return Math.min(types_count, type_list.size());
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
			if (convertView==null) {
				convertView=LayoutInflater.from(SaleActivity.this).inflate(R.layout.saletype_item, null);
			}
			TextView tv_item=(TextView)convertView.findViewById(R.id.type_item);
			View view=convertView.findViewById(R.id.vertacal_line);
			tv_item.setText(type_list.get(position).get("gc_name"));
			// Positions 3, 7, 11 and so on hide their vertical divider, being the last cell of
			// each row of four.
			if ((position+1)%4==0) {
				view.setVisibility(View.GONE);
			}
			// Only the cell at selcet_cho gets the highlight colours; every other cell is reset to
			// the plain ones, which matters because cells are recycled.
			if (position==selcet_cho) {
				convertView.setBackgroundColor(Color.parseColor("#0d8bec"));
				tv_item.setTextColor(Color.parseColor("#ffffff"));
			}else {
				convertView.setBackgroundColor(Color.parseColor("#ffffff"));
				tv_item.setTextColor(Color.parseColor("#000000"));
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the selection and the matching gc_id, redraws the grid for the
					// highlight, then reloads page 1 of that category.
					selcet_cho=position;
					gc_id=  type_list.get(position).get("gc_id");
					notifyDataSetChanged();
					
					GetSellMessage();
					
				}
			});
			return convertView;
		}
		
	}

	/**
	 * 获取商品类型的方法
	 */
	public void GetType(){
		// Builds type_list from the "result" array and posts 33 only when parsing succeeds.
		StringRequest GetTypeRequest = new StringRequest(Method.POST, MyConstant.SPECIALSELL_TYPE, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					typeString = response;//商品类型信息
					type_list.clear();
					JSONArray jsonArray = new JSONObject(typeString).getJSONArray("result");
				    // The fixed entry is always placed at position 0 with gc_id "0", ahead of the
				    // server's categories.
				    HashMap<String, String> hashMap0 = new HashMap<String, String>();
				    hashMap0.put("gc_id", "0");					
					hashMap0.put("gc_name", "热门商品");
					type_list.add(hashMap0);
					for (int i = 0; i < jsonArray.length(); i++) {
				    JSONObject arryjObject = jsonArray.getJSONObject(i);
				    HashMap<String, String> hashMap = new HashMap<String, String>();
				    hashMap.put("gc_id", arryjObject.getString("gc_id"));					
					hashMap.put("gc_name", arryjObject.getString("gc_name"));

					type_list.add(hashMap);
				 	}
					handler.sendEmptyMessage(33);
				} catch (JSONException e) {
				
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			
			}
		}){
			 @Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String, String>() ;
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				
				return map;
			}
		};
		mQueue.add(GetTypeRequest);
	}
	

	
	
	/**
	 * 登录的方法
	 */
	public void Login(){
		// Posts the stored user and psw; the response replaces the shared tokens in MyConstant
		// that later requests read in getParams.
		StringRequest loginRequest = new StringRequest(Method.POST,MyConstant.USER_LOGIN, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
			try {
				loginString = response;
				JSONObject object = new JSONObject(loginString);
				is_success = object.getString("is_success");
				reason = object.getString("reason");
				// The tokens are stored before is_success is looked at, so they are replaced
				// whenever the reply parses.
				MyConstant.SERVER_TOKEN = object.getString("server_token");
				MyConstant.USER_TOKEN= object.getString("user_token");
			
				if (is_success.equals("0")) {
					
				}else {
			
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}){
			 @Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String,String> map=new HashMap<String, String>() ;
				map.put("user_name", user);
				map.put("user_psw", psw);
				return map;
			}
		};
		mQueue.add(loginRequest);
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one-second delay, requests the next page only while nowPage < totalPage; e.g.
		// with nowPage 2 and totalPage 2 the footer is simply closed.
		mPullToRefreshView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (nowPage<totalPage) {
					// Raised before GetNextSell so that its getParams sends the new page number.
					nowPage++;
					GetNextSell();
				}else {
				mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		// Reloads page 1 after a one-second delay; the header is closed right after the request is
		// queued, not when its response arrives.
		mPullToRefreshView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				GetSellMessage();
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}
	
	
	/**
	 * Armed by the first back press; mHandler clears it when its delayed message arrives.
	 */
	private boolean isExit = false;
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is always consumed here and handled by exit(); other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	private void exit() {
		// The first press shows a toast and schedules the reset after 2000 ms; a second press
		// before then finishes the activity and ends the process with System.exit(0).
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
