/*
 * Shows a paged feed of posts fetched by POST from MyConstant.SAYBAR_HOME. Each row of the
 * ListView shows the author, text, date, an image grid and the post's comments. Each response is
 * parsed into four static collections indexed by post position: result_list, urlList, coment_list
 * and click__list. The adapters read all four by that same position. Outcomes go to a Handler as
 * message codes, which shows the list, refreshes the adapter or ends pull-to-refresh. A header
 * pull reloads page 1 and replaces the data; a footer pull or scrolling to the end appends the
 * next page, and a failed parse retries login with stored credentials.
 */
package com.dorlevio.chat;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.ImageViewPager;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.tool.newBaseListActivity;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") 
public class ChatActivity extends newBaseListActivity implements PullToRefreshView.OnFooterRefreshListener, PullToRefreshView.OnHeaderRefreshListener{
	
	/**
	 * One map per post with saybar_id, member_id, bar_contents, insert_date, nickname, sex, avatar
	 * and birth_date; its size is the row count of MyAdapter.
	 */
	public static List<HashMap<String, String>> result_list;
    private TextView  tv_getwidth;
	/**
	 * Keys are "0", "1", ... taken from urlList.size() at insert time, so each key equals the
	 * position of the matching post in result_list only while both are cleared and filled
	 * together. Element 0 is the avatar and the rest are post images.
	 */
	private static HashMap<String, List<String>> urlList;
	/**
	 * One flag map per post, rebuilt with the values "0", "0", "1" for isfrist, isclick and isall
	 * whenever posts are loaded.
	 */
	public static List<HashMap<String, String>> click__list;
	/**
	 * One inner list of comment maps (contents, member_name) per post, at the same index as
	 * result_list.
	 */
	private static List<List<HashMap<String, String >>> coment_list;
	private PullToRefreshView mPullToRefreshView;
	private MyAdapter adapter;
	private ImageView img_addcard;
	/**
	 * False until the first successful load; after that, GetSayMessage reports with code 5 so the
	 * adapter is only notified rather than set again.
	 */
	public boolean isupdata;
    private int width;
    private RequestQueue mQueue;
    private String all_message;
    public String loginString;
	public  static List<Bitmap> eatBitmaps_list;
	public  String user;
	public  String psw;
	public  String is_success;
	public  String reason;
	public  String server_token;
	public  String user_token;
	private boolean is_all;
	/**
	 * When true, onResume reloads page 1; cleared after the first load and before opening detail
	 * or image screens, and set again before Chat_AddCard so a new post shows on return.
	 */
	private boolean isfresh=true;
	/**
	 * Last requested page; onFooterRefresh increments it before GetNextMessage, so after a header
	 * load the first footer load asks for page 2.
	 */
	private int page=1;
	/**
	 * -1 means no next page fetched yet; otherwise the number of posts in the last next-page
	 * response, where 0 stops further page increments.
	 */
	private int newlistsize=-1;
	/**
	 * Lets the scroll listener start only one footer refresh; set back to true by handler case 22
	 * and by onHeaderRefresh.
	 */
	private boolean isgetmore=true;
	private RelativeLayout rlt_looding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		initLoader();
		rlt_looding=(RelativeLayout)findViewById(R.id.rlt_looding);
		mQueue = Volley.newRequestQueue(this);
		tv_getwidth=(TextView)findViewById(R.id.tv_getwidth);
		// The static collections are recreated on every onCreate, so a new instance starts with
		// empty lists.
		result_list=new ArrayList<HashMap<String,String>>();
		urlList=new HashMap<String, List<String> >();
		click__list=new ArrayList<HashMap<String,String>>();
		coment_list=new ArrayList<List<HashMap<String, String>>>();
		
		img_addcard=(ImageView)findViewById(R.id.edit_card);
		img_addcard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no user token the user is sent to Login_Activity instead of the add-card
				// screen.
				if(MyConstant.USER_TOKEN.equals("")){
					openActivity(Login_Activity.class);
				}else {
					isfresh=true;
					openActivity(Chat_AddCard.class);
				}
			}
		});
		mPullToRefreshView=(PullToRefreshView)findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		// Created here but only attached to the list in handler case 1, after the first successful
		// load.
		adapter=new MyAdapter();

		
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is visible, e.g. first 5 + visible 5 = total 10; with an
				// empty list 0 + 0 = 0 also matches.
				if(visibleItemCount+firstVisibleItem == totalItemCount&& isgetmore){

					isgetmore=false;
					// Starts the footer refresh on mPullToRefreshView, whose footer listener is
					// this activity.
					mPullToRefreshView.footerRefreshing();
					
				}
				

				
			}
		});
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Redraws rows from the current collections even when no reload follows.
    	adapter.notifyDataSetChanged();
    		if(isfresh){
    	        GetSayMessage();
    		}

    }
   /**
    * Always asks for page 1 and replaces all collections. It signals code 1 on the first success
    * and 5 afterwards. A JSON error signals 11 and a network error signals 10.
    */
   public void GetSayMessage(){
   	StringRequest GetSayMessageRequest=new StringRequest(Method.POST,MyConstant.SAYBAR_HOME, 
   			new Response.Listener<String>() {

   				@Override
   				public void onResponse(String arg0) {
   					try {
   						all_message=arg0;
   						JSONObject object=new JSONObject(all_message);
   						JSONArray resultArray=object.getJSONArray("result");
   						// Clearing first makes urlList keys restart at "0", keeping them aligned
   						// with result_list positions.
   						result_list.clear();
   						urlList.clear();
   						coment_list.clear();
   						for (int i = 0; i < resultArray.length(); i++) {
   							HashMap<String, String> hashMap=new HashMap<String, String>();
   							List<String> list=new ArrayList<String>();
   							JSONObject array_object=resultArray.getJSONObject(i);
   							hashMap.put("saybar_id",array_object.getString("saybar_id"));
   							hashMap.put("member_id",array_object.getString("member_id"));
   							hashMap.put("bar_contents",array_object.getString("bar_contents"));
   							hashMap.put("insert_date",array_object.getString("insert_date"));
   							// member_info is read as a string and parsed again; getString returns
   							// the text form of a nested object, so this works whether the server
   							// sends an object or a JSON string.
   							JSONObject merberObject=new JSONObject(array_object.getString("member_info"));
   							hashMap.put("nickname",merberObject.getString("nickname"));
   							hashMap.put("sex",merberObject.getString("sex"));
   							hashMap.put("avatar",merberObject.getString("avatar"));
   							hashMap.put("birth_date",merberObject.getString("birth_date"));
   							result_list.add(hashMap);
   							JSONArray imgArray=array_object.getJSONArray("saybar_image");
   							// The avatar goes first so ImageAdapter can skip index 0; a post with
   							// two images yields a list of size 3.
   							list.add(merberObject.getString("avatar"));
							for (int j = 0; j < imgArray.length(); j++) {
								JSONObject imgObject=imgArray.getJSONObject(j);
								list.add(imgObject.getString("image").replace(" ", "_"));
							}
							// With three posts already stored, this list is put under key "3",
							// matching its position in result_list.
							urlList.put(String.valueOf(urlList.size()),list);
							JSONArray array_coment=array_object.getJSONArray("saybar_comcant");
							List<HashMap<String, String>> cm_list=new ArrayList<HashMap<String,String>>();
							for (int j = 0; j < array_coment.length(); j++) {
								JSONObject cm_obj=array_coment.getJSONObject(j);
								HashMap<String, String> cm_hashMap=new HashMap<String, String>();
								cm_hashMap.put("contents", cm_obj.getString("contents"));
								cm_hashMap.put("member_name", cm_obj.getString("member_name"));
								cm_list.add(cm_hashMap);
							}
							coment_list.add(cm_list);
						}

						// Rebuilt after the loop so it has exactly one entry per post in
						// result_list.
						click__list.clear();
   						for (int i = 0; i < result_list.size(); i++) {

   							HashMap<String, String> c_haHashMap=new HashMap<String, String>();
   							c_haHashMap.put("isfrist","0");
   							c_haHashMap.put("isclick","0");
   							c_haHashMap.put("isall","1");
   							click__list.add(c_haHashMap);
   						}
   						// isupdata is set by handler case 1, so only the first successful load
   						// attaches the adapter.
   						if(isupdata){
   							handler.sendEmptyMessage(5);

   						}else {
   							handler.sendEmptyMessage(1);

						}

   						} catch (JSONException e) {
   							// Code 11 reveals the list and retries login, which refreshes the
   							// tokens used by the next request.
   							handler.sendEmptyMessage(11);
   						e.printStackTrace();
   					
   					}

   				}
   			}, 
   			new Response.ErrorListener() {
   				@Override
   				public void onErrorResponse(VolleyError arg0) {
   					handler.sendEmptyMessage(10);

   				}
   			}
   			){
   					@Override
   					protected Map<String, String> getParams() throws AuthFailureError {
   						Map<String, String> map=new HashMap<String, String>();
   						map.put("server_token",MyConstant.SERVER_TOKEN);
   						map.put("sy", "1");
   						map.put("page", "1");
   						return map;
   					}
   				
   					@Override
   				protected Response<String> parseNetworkResponse(NetworkResponse response) {
   				    String parsed;  
   				    try {
   				        parsed = new String(response.data, "UTF-8");
   				    } catch (UnsupportedEncodingException e) {
   				        parsed = new String(response.data);
   				    }  
   				       return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));  
   		    }
   				
   		};  
   		
   			mQueue.add(GetSayMessageRequest);
      }    
      
/**
 * Fetches the page held in the page field and appends its posts to all four collections. It
 * signals 22 on success, 12 on a JSON error and 23 on a network error.
 */
public void GetNextMessage(){
   	StringRequest nextPageRequest=new StringRequest(Method.POST,MyConstant.SAYBAR_HOME, 
   			new Response.Listener<String>() {

   				@Override
   				public void onResponse(String arg0) {
   					try {
   						all_message=arg0;
   						JSONObject object=new JSONObject(all_message);
   						JSONArray resultArray=object.getJSONArray("result");
   						// Recorded before the loop, so an empty result array leaves 0 here;
   						// handler case 22 and onFooterRefresh both check for that.
   						newlistsize=resultArray.length();
   						for (int i = 0; i < resultArray.length(); i++) {
   							HashMap<String, String> hashMap=new HashMap<String, String>();
   							List<String> list=new ArrayList<String>();
   							JSONObject array_object=resultArray.getJSONObject(i);
   							hashMap.put("saybar_id",array_object.getString("saybar_id"));
   							hashMap.put("member_id",array_object.getString("member_id"));
   							hashMap.put("bar_contents",array_object.getString("bar_contents"));
   							hashMap.put("insert_date",array_object.getString("insert_date"));
   							JSONObject merberObject=new JSONObject(array_object.getString("member_info"));
   							hashMap.put("nickname",merberObject.getString("nickname"));
   							hashMap.put("sex",merberObject.getString("sex"));
   							hashMap.put("avatar",merberObject.getString("avatar"));
   							hashMap.put("birth_date",merberObject.getString("birth_date"));
   							result_list.add(hashMap);

   							JSONArray imgArray=array_object.getJSONArray("saybar_image");
   							list.add(merberObject.getString("avatar"));
								for (int j = 0; j < imgArray.length(); j++) {
									JSONObject imgObject=imgArray.getJSONObject(j);
									list.add(imgObject.getString("image").replace(" ", "_"));
								}
								// Keys continue from the current size, e.g. after 10 posts the
								// first appended list goes under "10".
								urlList.put(String.valueOf(urlList.size()),list);
   							HashMap<String, String> c_haHashMap=new HashMap<String, String>();
   							c_haHashMap.put("isfrist","0");
   							c_haHashMap.put("isclick","0");
   							c_haHashMap.put("isall","1");
   							click__list.add(c_haHashMap);

								JSONArray array_coment=array_object.getJSONArray("saybar_comcant");
								List<HashMap<String, String>> cm_list=new ArrayList<HashMap<String,String>>();
								for (int j = 0; j < array_coment.length(); j++) {
									JSONObject cm_obj=array_coment.getJSONObject(j);
									HashMap<String, String> cm_hashMap=new HashMap<String, String>();
									cm_hashMap.put("contents", cm_obj.getString("contents"));
									cm_hashMap.put("member_name", cm_obj.getString("member_name"));
									cm_list.add(cm_hashMap);
								}
								coment_list.add(cm_list);
   							// Notifies once per appended post, inside the loop.
   							adapter.notifyDataSetChanged();
   						}

   							handler.sendEmptyMessage(22);



   						} catch (JSONException e) {
   							// Code 12 ends the footer refresh and attempts token renewal with
   							// stored credentials.
   							handler.sendEmptyMessage(12);
   						e.printStackTrace();
   					
   					}

   				}
   			}, 
   			new Response.ErrorListener() {
   				@Override
   				public void onErrorResponse(VolleyError arg0) {
   							handler.sendEmptyMessage(23);

   				}
   			}
   			){
   					@Override
   					protected Map<String, String> getParams() throws AuthFailureError {
   						Map<String, String> map=new HashMap<String, String>();
   						map.put("server_token",MyConstant.SERVER_TOKEN);
   						map.put("sy", "1");
   						map.put("page", String.valueOf(page));
   						return map;
   					}
   				
   					@Override
   				protected Response<String> parseNetworkResponse(NetworkResponse response) {
   				    String parsed;  
   				    try {
   				        parsed = new String(response.data, "UTF-8");
   				    } catch (UnsupportedEncodingException e) {
   				        parsed = new String(response.data);
   				    }  
   				       return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));  
   		    }
   				
   		};  
   		
   			mQueue.add(nextPageRequest);
   	        
   
      }    
	/**
	 * Posts the user and psw fields, which the handler loads from the "login" preferences just
	 * before calling this. On success the returned tokens go into MyConstant's static fields,
	 * which later requests read. If a key is missing, fields assigned before it keep their new
	 * values. Network errors are ignored.
	 */
	public void GetToken(){
	   	StringRequest logintRequest=new StringRequest(Method.POST,MyConstant.USER_LOGIN, 
	   			new Response.Listener<String>() {
	   				@Override
	   				public void onResponse(String arg0) {
	   					try {
	   						loginString=arg0;
	   						JSONObject object=new JSONObject(loginString);
	   						is_success=object.getString("is_success");
	   						reason=object.getString("reason");
	   						MyConstant.SERVER_TOKEN=object.getString("server_token");
	   						MyConstant.USER_TOKEN=object.getString("user_token");
	   						is_success.equals("0");
	   					} catch (JSONException e) {
	   						
	   						e.printStackTrace();
	   					
	   					}

	   				}
	   			}, 
	   			new Response.ErrorListener() {
	   				@Override
	   				public void onErrorResponse(VolleyError arg0) {

	   				}
	   			}
	   			){
	   					@Override
	   					protected Map<String, String> getParams() throws AuthFailureError {
	   						Map<String, String> map=new HashMap<String, String>();
	   						map.put("user_name", user);
	   						map.put("user_psw", psw);
	   						return map;
	   					}
	   		};  
	   
	   			mQueue.add(logintRequest);
	   	        
	   		
	      }    
	    
	/**
	 * Runs the outcome of each request by code. Codes 1 and 5 mean page 1 loaded, and 10 and 11
	 * mean it failed. Codes 22, 23 and 12 mean a next page loaded, failed on the network, or
	 * failed to parse. Code 2 shows the raw response and code 4 toggles MainActivity's badge.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		// Counts successful first-page loads; only case 1 increments it.
		int data_index=0;
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12:
				SharedPreferences sharedPreferences2=getSharedPreferences("login", MODE_PRIVATE);
				user=sharedPreferences2.getString("user", "");
				psw=sharedPreferences2.getString("psw", "");
				// Login is retried only when both a saved user and password are non-empty.
				if(!"".equals(user) && !"".equals(psw)){
					GetToken();

				}
				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 11:
				rlt_looding.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
				SharedPreferences sharedPreferences=getSharedPreferences("login", MODE_PRIVATE);
				user=sharedPreferences.getString("user", "");
				psw=sharedPreferences.getString("psw", "");
				if(!"".equals(user) && !"".equals(psw)){
					GetToken();

				}
				break;
			case 10:
				rlt_looding.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
				
				break;
			case 23:
				mPullToRefreshView.onFooterRefreshComplete();

				break;
			case 1:
				rlt_looding.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
				isupdata=true;
				isfresh=false;
				// The adapter is attached only now, once result_list holds the first page.
				setListAdapter(adapter);
				data_index++;
				break;
			case 2:
				showToast(all_message);
				break;
			case 5:
				adapter.notifyDataSetChanged();
				break;
			case 22:
				// A next page with no posts shows a toast, and footer loading is enabled again
				// either way.
				if(newlistsize == 0){
					showToast("已经加载完毕");
					
				}
				isgetmore=true;

				mPullToRefreshView.onFooterRefreshComplete();
				break;
			case 4:
				// MyConstant.NEW_TRYEAT equal to "1" shows MainActivity's static textView; any
				// other value hides it.
				if(MyConstant.NEW_TRYEAT.equals("1")){
					MainActivity.textView.setVisibility(View.VISIBLE);
				}else {
					MainActivity.textView.setVisibility(View.INVISIBLE);

				}
			default:
				break;
			}
		};
	};

	@Override
	@SuppressLint("HandlerLeak")
	public void onHeaderRefresh(PullToRefreshView view) {

		// Waits one second before reloading. It resets page to 1 so later footer loads start again
		// from page 2, also after an earlier page came back empty.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				page=1;
				newlistsize=-1;
				isgetmore=true;
				GetSayMessage();
				// Ends the header animation as soon as the request is queued, not when its
				// response arrives.
				mPullToRefreshView.onHeaderRefreshComplete();
			}
		}, 1000);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// After a one-second delay, loads the next page unless the last next page was empty. For
		// example, with page 1 and newlistsize -1, page becomes 2 and GetNextMessage runs.
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				if(newlistsize!= 0){
					page++;
				   GetNextMessage();
				}else {
			          mPullToRefreshView.onFooterRefreshComplete();
				}
			}
		}, 1000);
		
	}
	
	
	/**
	 * True for two seconds after the first back press; mHandler's delayed message clears it.
	 */
	private boolean isExit = false;  
    /**
     * Any message resets isExit; exit() posts the only one, delayed by 2000 ms.
     */
    Handler mHandler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);  
            isExit = false;  
      
        }  
    };  
	
	/**
	 * Back is consumed and routed to exit(); every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		  
		boolean b = false;  

		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			exit();  
		    b = true;  
		} else {  
		    b = super.onKeyDown(keyCode, event);  
		}  
		  
		return b;  
	}
	

    // First back press only warns; a second one within two seconds quits the process
    private void exit() {
          
        if (!isExit) {  
            isExit = true;  
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();  
      
            mHandler.sendEmptyMessageDelayed(0, 2000);  
        } else {  
            finish();  
            System.exit(0);  
        }  
    }  

	/**
	 * One row per entry of result_list; each row reads urlList, coment_list and result_list at the
	 * same position.
	 */
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return result_list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		@SuppressLint("NewApi") @Override
		public View getView(final int position, View convertView,final ViewGroup parent) {
			ViewHolder holder;
	        // The holder caches only the head image view; the other views are looked up on every
	        // bind.
	        if (convertView == null) {
	            convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_list_item, null);
	            holder = new ViewHolder();
	            holder.imageView = (ImageView) convertView.findViewById(R.id.img_head);
	            convertView.setTag(holder);
	        }else {
	            holder = (ViewHolder) convertView.getTag();
	        }
			final TextView tv_name=(TextView)convertView.findViewById(R.id.use_name);
			TextView tv_comment=(TextView)convertView.findViewById(R.id.chat_comment);
	        TextView tv_edit_time=(TextView)convertView.findViewById(R.id.edit_time);
	        ListView cm_lv=(ListView)convertView.findViewById(R.id.lv_coment);
	        ImageView toparrow = (ImageView)convertView.findViewById(R.id.toparrow);
	        // The arrow above the comments is hidden when the post has no comments.
	        if(coment_list.get(position).size() == 0){
	        	toparrow.setVisibility(View.GONE);
	        }else {
				toparrow.setVisibility(View.VISIBLE);

			}
	        cm_lv.setAdapter(new ComentAdapter(position));
	        // Short avatar strings are not usable image URLs, so fall back to the sex-based default
			if(urlList.get(String.valueOf(position)).get(0).length()< 35){
		        // A sex of "1" picks the boy default; any other value picks the girl default.
		        if(result_list.get(position).get("sex").equals("1")){
		        holder.imageView.setImageResource(R.drawable.boy);
					
				}else {
			        holder.imageView.setImageResource(R.drawable.girl);

				}
			}else {
			        imageLoader.displayImage(urlList.get(String.valueOf(position)).get(0), holder.imageView, dspoptions);
			}
		       tv_name.setText(result_list.get(position).get("nickname"));
		        tv_comment.setText(result_list.get(position).get("bar_contents"));
		        tv_edit_time.setText(result_list.get(position).get("insert_date"));
		        
		        final LinearLayout ln_sex=(LinearLayout)convertView.findViewById(R.id.ln_sex);
		        ImageView img_sex=(ImageView)convertView.findViewById(R.id.img_sex);
		        TextView view=(TextView)convertView.findViewById(R.id.hide);

		        // The same sex value chooses the badge background and icon.
		        if(result_list.get(position).get("sex").equals("1")){
			        ln_sex.setBackgroundResource(R.drawable.btn_sex_man);

			        img_sex.setImageResource(R.drawable.man);
				}else {
			        ln_sex.setBackgroundResource(R.drawable.btn_sex_woemn);

			        img_sex.setImageResource(R.drawable.women);

				}
			        TextView tv_age=(TextView)convertView.findViewById(R.id.tv_age);
			        tv_age.setText(result_list.get(position).get("birth_date"));

			        getWindowManager();
			        // The grid is sized from tv_getwidth at bind time: a width of 720 gives a 620
			        // by 206 grid, since 620/3 is truncated.
			        width=tv_getwidth.getWidth();
			        GridView gridView=(GridView)convertView.findViewById(R.id.grid_img);
			        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)gridView.getLayoutParams();
			        params.width=width-100;
			        params.height=(width-100)/3;
			        // A list of size 1 holds only the avatar, so the post has no images and the
			        // grid is hidden.
			        if(urlList.get(String.valueOf(position)).size()-1==0){
			        	gridView.setVisibility(View.GONE);
					}else {
				        gridView.setVisibility(View.VISIBLE);
					}

			        gridView.setAdapter(new ImageAdapter(position));
			        
			        // Opens Chat_ComtenDetail with the post's fields; isfresh is cleared so
			        // returning does not reload page 1.
			        convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							isfresh=false;
							Bundle bundle=new Bundle();
							bundle.putString("saybar_id",result_list.get(position).get("saybar_id"));
							bundle.putString("nickname", result_list.get(position).get("nickname"));
							bundle.putString("bar_contents", result_list.get(position).get("bar_contents"));
							bundle.putString("sex",result_list.get(position).get("sex"));
							bundle.putString("birth_date",result_list.get(position).get("birth_date"));
							bundle.putString("insert_date",result_list.get(position).get("insert_date"));
							openActivity(Chat_ComtenDetail.class,bundle);
						}
					});
			return convertView;
		}		
	}
	static class ViewHolder{
		ImageView imageView;
		TextView tv_comment;
	}	
	/**
	 * Shows the images of the post at index, reading urlList under that index's string key.
	 */
	class ImageAdapter extends BaseAdapter{
        int index;
        ImageAdapter(int index) {
			this.index=index;
		}
		
		// The first URL of each entry is the avatar, so it is not counted as an image
		@Override
		public int getCount() {
			return urlList.get(String.valueOf(index)).size()-1;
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

			if (convertView==null) {
				convertView=LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_image, null);
			}
			
			ImageView imageView=(ImageView)convertView.findViewById(R.id.img_pc);
			if (position+1 <= urlList.get(String.valueOf(index)).size()) {
				// Grid position 0 shows urlList element 1, skipping the avatar at element 0.
				imageLoader.displayImage(urlList.get(String.valueOf(index)).get(position+1), imageView, dspoptions);
			}
			
			imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isfresh=false;
					Bundle bundle=new Bundle();
					// Tapping any image passes all of the post's images under keys "1" to "3", in
					// order. Only lists of size 2, 3 or 4 (one to three images) open
					// ImageViewPager.
					if(urlList.get(String.valueOf(index)).size()== 2){
						bundle.putString("1",urlList.get(String.valueOf(index)).get(1));
						openActivity(ImageViewPager.class,bundle);
					}
					if(urlList.get(String.valueOf(index)).size()== 3){
						bundle.putString("1",urlList.get(String.valueOf(index)).get(1));
						bundle.putString("2",urlList.get(String.valueOf(index)).get(2));
						openActivity(ImageViewPager.class,bundle);
					}
					if(urlList.get(String.valueOf(index)).size()== 4){
						bundle.putString("1",urlList.get(String.valueOf(index)).get(1));
						bundle.putString("2",urlList.get(String.valueOf(index)).get(2));
						bundle.putString("3",urlList.get(String.valueOf(index)).get(3));
						openActivity(ImageViewPager.class,bundle);
					}
				}
			});
			return convertView;
		}
	}
	/**
	 * Lists the comments of the post at mposition from coment_list.
	 */
	class ComentAdapter extends BaseAdapter{
        int mposition;
		ComentAdapter(int positon) {
			mposition=positon;
		}
		@Override
		public int getCount() {
			return coment_list.get(mposition).size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup arg2) {
			if(convertView==null){
				convertView=LayoutInflater.from(ChatActivity.this).inflate(R.layout.coment_item, null);
			}
			TextView tv_content=(TextView)convertView.findViewById(R.id.item_content);
			String name=coment_list.get(mposition).get(position).get("member_name");
			String content=coment_list.get(mposition).get(position).get("contents");
			// Builds "name:content" and colours only the name: for "Ann" the span covers 0 to 3,
			// so the colon keeps the default colour.
			SpannableString mystyle = new SpannableString(name+":"+content);
			int name_size=name.length();
	
			ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#5296d0"));
			mystyle.setSpan(span, 0, name_size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv_content.setText(mystyle);
			return convertView;
		}}
}
