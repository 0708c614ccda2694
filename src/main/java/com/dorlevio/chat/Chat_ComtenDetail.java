/*
 * Shows one post ("say bar" entry) with its picture grid and comment list, and lets a signed-in
 * user add a comment. onCreate reads the post's fields from the launching Intent, then GetComent
 * POSTs the post id and parses the reply into three parallel lists: picture URLs, commenter
 * avatars and comment maps. The Handler then shows the comment area and attaches MyAdapter, whose
 * first row is the post header with GridAdapter's pictures and whose later rows are comments.
 * Sending goes through SendComent; on success the handler clears the inputs and calls GetComent
 * again.
 */
package com.dorlevio.chat;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.ImageViewPager;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat_ComtenDetail extends BaseActivity implements View.OnClickListener {
	private Button btn_coment,btn_coment2;
	private LinearLayout ln_back;
	private EditText edit_say,edit_chat;
	private ListView commnet_list;
	private TextView tv_getwidth;
	private RequestQueue mQueue;
	GridView gridView;
	private LinearLayout rlt_comment;
	//接受Intent传递过来的参数
	private String nickname;
	private String bar_contents;
	private String sex;
	private String birth_date;
	private String insert_date;
	private String saybar_id;
	
	//服务器返回的jsonoject
	private String comment_msg;
	private String avatar;
	/**
	 * Number of comment rows MyAdapter shows under the header; set from the comment array's length
	 * or from comment_list's size.
	 */
	private int comment_count;

	private String say_contents;
	/**
	 * Holds the raw send reply first, then the "reason" text on success; handler case 3 parses the
	 * raw text again.
	 */
	private String send_isuccesss;
	
	//用这个list接受评论所有的东西
	private List<HashMap<String, String>> comment_list;
	
	//说话吧配图的URL
	private List<String> url_pic;
	//所有评论者的头像URL
	private List<String> url_list;
	
	//所有事情写完再setdapter
	private MyAdapter adapter = new MyAdapter();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_chat_detail);
		mQueue = Volley.newRequestQueue(this);
		initLoader();
		// init must run before GetComent so the views the handler touches exist; the lists are
		// created before the request is queued because its reply fills them.
		init();
		comment_list = new ArrayList<HashMap<String,String>>();
		url_list = new ArrayList<String>();
		url_pic = new ArrayList<String>();
		//接受Intent传递的值
		Bundle bundle = this.getIntent().getExtras();
		nickname = bundle.getString("nickname");
		bar_contents = bundle.getString("bar_contents");
		sex = bundle.getString("sex");
		birth_date = bundle.getString("birth_date");
		insert_date = bundle.getString("insert_date");
		saybar_id = bundle.getString("saybar_id");
		//网络：获得评论详情
		GetComent();
	}

	public void init() {
		tv_getwidth=(TextView)findViewById(R.id.tv_getwidth);
		// The R.id.edit_hide field is the one whose text is sent as the comment; edit_chat is only
		// cleared after a send.
		edit_say = (EditText)findViewById(R.id.edit_hide);
		edit_chat = (EditText)findViewById(R.id.edit_chat);
		btn_coment = (Button)findViewById(R.id.button_send);
		btn_coment2 = (Button)findViewById(R.id.btn_coment);
		ln_back = (LinearLayout)findViewById(R.id.ln_back);
		commnet_list = (ListView)findViewById(R.id.commnet_list);
		rlt_comment = (LinearLayout)findViewById(R.id.rlt_comment);
		rlt_comment.setVisibility(LinearLayout.INVISIBLE);
		btn_coment.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		btn_coment2.setOnClickListener(this);
		//宿主EditText监听事件，会自动隐藏键盘
		edit_say.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressLint("SimpleDateFormat") @Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_NULL:
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_say.getWindowToken(),0);
					break;
				default:
					break;
				}
				// Returning true consumes every editor action, not only IME_NULL, so no other
				// default handling runs for this field.
				return true;
			}
		});
	}
	
	
	//网络：获得说话吧的评论
		public void GetComent(){	
			StringRequest commentRequest = new StringRequest(Request.Method.POST,MyConstant.SAYBAR_COMMENT,
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						comment_msg = response;
						// Expects {"result": {"member_info": {"avatar": ...}, "image": [...],
						// "comment": [...]}}; a missing key throws JSONException and goes to the
						// catch block.
						JSONObject jsonObject = new JSONObject(comment_msg).getJSONObject("result");
						JSONObject member_object = jsonObject.getJSONObject("member_info");
						JSONArray array_img = jsonObject.getJSONArray("image");
						// The lists are emptied on every response so a refetch replaces the
						// pictures, avatars and comments instead of appending to them.
						url_list.clear();
						url_pic.clear();
						comment_list.clear();
						for (int i = 0; i < array_img.length(); i++) {
							JSONObject jsonObject2 = array_img.getJSONObject(i);
							url_pic.add(jsonObject2.getString("image"));
						}
						avatar = member_object.getString("avatar");
						JSONArray comment_arrArray = jsonObject.getJSONArray("comment");
						for (int i = 0; i < comment_arrArray.length(); i++) {
							JSONObject jsonObject2 = comment_arrArray.getJSONObject(i);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("member_id" , jsonObject2.getString("member_id"));
							hashMap.put("contents" , jsonObject2.getString("contents"));
							hashMap.put("insert_date" , jsonObject2.getString("insert_date"));
							hashMap.put("member_nickname" , jsonObject2.getString("member_nickname"));
							// url_list and comment_list are appended in the same step, so index i
							// in both refers to the same comment.
							url_list.add(jsonObject2.getString("avatar"));
							comment_list.add(hashMap);
						}
						comment_count = comment_arrArray.length();
						handler.sendEmptyMessage(0);
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that breaks off midway leaves the lists partly rebuilt; keep
						// the count in step with them.
						comment_count = comment_list.size();
						adapter.notifyDataSetChanged();
						showToast("网络异常，请稍后再试");
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					showToast("网络异常，请稍后再试");
				}
			}){
				// Volley calls getParams when it builds the request body, so saybar_id is read
				// then rather than when the request object is made.
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("server_token",MyConstant.SERVER_TOKEN);
					map.put("sy","1");
					map.put("saybar_id", saybar_id);
					return map;
				}
			};
			mQueue.add(commentRequest);
		}
		
		//网络：发表评论
		public void SendComent(){
			StringRequest SendComenRequest = new StringRequest(Request.Method.POST, MyConstant.SEND_SAYBAR_COMMENT, 
					new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						send_isuccesss = response;
						JSONObject jsonObject = new JSONObject(send_isuccesss);
						// A reply without "reason" throws here, leaving send_isuccesss holding the
						// raw reply for case 3.
						send_isuccesss = jsonObject.getString("reason");
						handler.sendEmptyMessage(2);
					} catch (JSONException e) {
						handler.sendEmptyMessage(3);
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					showToast("网络异常，请稍后再试");
				}
			}){
				protected java.util.Map<String, String> getParams() 
						throws com.android.volley.AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("server_token",MyConstant.SERVER_TOKEN);
					map.put("user_token",MyConstant.USER_TOKEN);
					map.put("lr","1");
					map.put("sy","1");
					map.put("saybar_id",saybar_id);
					// The comment text is taken from edit_say at body-building time; onClick has
					// already checked it is non-empty.
					map.put("contents" , edit_say.getText().toString());
					return map;
				}
			};
			mQueue.add(SendComenRequest);
		}
		
		//显示图片加大
		public void showBigImage(String str_img){
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Chat_ComtenDetail.this);
			View layout = LayoutInflater.from(Chat_ComtenDetail.this).inflate(R.layout.item_imageview, null);
			ImageView ln_bt=(ImageView)layout.findViewById(R.id.ln_img);
			imageLoader.displayImage(str_img, ln_bt, dspoptions);
			builder.setView(layout);
			builder.setPositiveButton("确定", null);
			builder.show();
		}

		
	/**
	 * Row 0 is always the post header, and rows 1..comment_count map to comment_list and url_list
	 * at position-1. Example: comment_count 3 gives getCount 4, and position 2 shows the comment
	 * at index 1.
	 */
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return comment_count+1;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position == 0){
			View itemView = LayoutInflater.from(
					Chat_ComtenDetail.this).inflate(R.layout.chat_detail_head, null);
			ImageView img_head=(ImageView)itemView.findViewById(R.id.img_head);
			TextView tv_name=(TextView)itemView.findViewById(R.id.use_name);
			TextView tv_age=(TextView)itemView.findViewById(R.id.age);
			TextView tv_time=(TextView)itemView.findViewById(R.id.time);
			TextView tv_content=(TextView)itemView.findViewById(R.id.content);
			LinearLayout ln_sex=(LinearLayout)itemView.findViewById(R.id.linearLayout1);
			ImageView img_sex=(ImageView)itemView.findViewById(R.id.img_sex);
			gridView=(GridView)itemView.findViewById(R.id.grid_img);
			RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) gridView.getLayoutParams(); //取gridView当前的布局参数 
			int w_gridview = tv_getwidth.getWidth();
			// Sizes the grid from tv_getwidth's measured width as a one-row strip. Example: width
			// 700 px gives a grid 600 px wide and 200 px tall.
			linearParams.width = w_gridview-100;
			linearParams.height=(w_gridview-100)/3;
			gridView.setAdapter(new GridAdapter());
			// An avatar string shorter than 35 characters is not loaded; a built-in boy or girl
			// drawable picked by sex is shown instead.
			if(avatar.length()<35){
				if(sex.equals("1"))
					img_head.setImageResource(R.drawable.boy);
				else
					img_head.setImageResource(R.drawable.girl);
			} else {
				imageLoader.displayImage(avatar, img_head,dspoptions);
			}
			tv_name.setText(nickname);
			tv_age.setText(birth_date);
			tv_time.setText(insert_date);
			tv_content.setText(bar_contents);
			// Only "1" selects the male style; any other sex value, including empty, gets the
			// female one.
			if(sex.equals("1")){
				ln_sex.setBackgroundResource(R.drawable.btn_sex_man);
				img_sex.setImageResource(R.drawable.man);
				}
			else{
				ln_sex.setBackgroundResource(R.drawable.btn_sex_woemn);
				img_sex.setImageResource(R.drawable.women);
				}
			return itemView;
			} else {
				// Positions above 0 only occur when comment_count is at least 1, since getCount is
				// comment_count+1.
				if(comment_count != 0){
				View itemView = LayoutInflater.from(
						Chat_ComtenDetail.this).inflate(R.layout.chat_coment_list_item, null);
				ImageView img_head=(ImageView)itemView.findViewById(R.id.comment_img_head);
				TextView tv_name=(TextView)itemView.findViewById(R.id.commtent_name);
				TextView tv_time=(TextView)itemView.findViewById(R.id.comment_time);
				TextView tv_content=(TextView)itemView.findViewById(R.id.comment_content);
				imageLoader.displayImage(url_list.get(position-1), img_head,dspoptions);
				tv_name.setText(comment_list.get(position-1).get("member_nickname"));
				tv_time.setText(comment_list.get(position-1).get("insert_date"));
				tv_content.setText(comment_list.get(position-1).get("contents"));
	            return itemView;
				}
			}	
			return convertView;
		}
	}
	
	class GridAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return url_pic.size();			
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Grid cells share one layout, so convertView is reused and only the image and click
			// listener are set again.
			if (convertView == null) {
				convertView = LayoutInflater.from(Chat_ComtenDetail.this).inflate(
						R.layout.item_image, null);
			}
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.img_pc);
				imageLoader.displayImage(url_pic.get(position),imageView,dspoptions);
				//跳转到图片的浏览状态
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes the picture URLs under the keys "1", "2" and "3" in order, for
						// lists of one to three pictures, whichever picture was tapped.
						Bundle bundle = new Bundle();
						if(url_pic.size() == 1){
							bundle.putString("1", url_pic.get(0));
							openActivity(ImageViewPager.class,bundle);
						}
						if(url_pic.size() == 2){
							bundle.putString("1", url_pic.get(0));
							bundle.putString("2", url_pic.get(1));
							openActivity(ImageViewPager.class,bundle);
						}
						if(url_pic.size() == 3){
							bundle.putString("1", url_pic.get(0));
							bundle.putString("2", url_pic.get(1));
							bundle.putString("3", url_pic.get(2));
							openActivity(ImageViewPager.class,bundle);
						}
						
					}
				});
				return convertView;
			}
	}

	@Override
	public void onClick(View v) {
		// Both send buttons apply the same checks: an empty USER_TOKEN opens the login screen, and
		// empty text shows a toast instead of sending.
		switch (v.getId()) {
		case R.id.ln_back:
			finish();
			 break;
		case R.id.btn_coment:
			if(MyConstant.USER_TOKEN.equals("")){
				openActivity(Login_Activity.class);
			}else{
				if(!edit_say.getText().toString().equals("")){
					SendComent();			
				}else{
					showToast("不可以不说话哟！");
				}
			}
			break;
		case R.id.button_send:
			if(MyConstant.USER_TOKEN.equals("")){
				openActivity(Login_Activity.class);
			}else{
				if(!edit_say.getText().toString().equals("")){
					// Hides the keyboard before sending; the btn_coment path sends without doing
					// so.
					InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_say.getWindowToken(),0);	
					SendComent();			
				}else{
					showToast("不可以不说话哟！");
				}
			}
			break;
		}
	}	
	
	/**
	 * Runs on the thread that built the activity, so the list, toasts and inputs are updated
	 * there; message codes: 0 comments loaded, 1 toast comment_msg, 2 send succeeded, 3 send reply
	 * unreadable.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			//加载所有评论信息
			case 0:
				rlt_comment.setVisibility(View.VISIBLE);
				// Setting the same adapter again makes the list re-read getCount and the rows from
				// the rebuilt lists.
				commnet_list.setAdapter(adapter);
				break;
			//弹出Toast信息
			case 1:
				showToast(comment_msg);
				break;
				//提交评论成功
			case 2:
				edit_say.setText("");
				edit_chat.setText("");
				// GetComent replaces comment_list only when its reply arrives, so the rows shown
				// meanwhile (or after a failed refetch) stay in step with comment_count.
				//刷新界面
				GetComent();
				showToast(send_isuccesss);
				break;
				//提交评论失败
			case 3:
				try {
					// Parses the raw send reply again for an "error" message; if this also fails,
					// only the stack trace is printed and no toast appears.
					JSONObject jsonObject = new JSONObject(send_isuccesss);
					send_isuccesss = jsonObject.getString("error");
					showToast(send_isuccesss);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			}
		};
	};
}
