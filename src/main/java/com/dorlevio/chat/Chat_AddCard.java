/*
 * Lets the user compose a post from text and up to three pictures, then upload the pictures and
 * publish the post. Pictures come from a multi-picker or the camera; each is shrunk into a small
 * JPEG in the album directory, and a thumbnail is kept for the grid. Send either posts text alone,
 * or fetches an upload token, uploads the files one after another through chained completion
 * callbacks, and then posts the text with the file names. Three lists kept by position
 * (thumbnails, files, names) and the counters sendIndex and addIndex are shared by the picker, the
 * adapter and the upload chain. Network and share callbacks reach the UI only through the
 * handler's numbered messages.
 */
package com.dorlevio.chat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.PhotoUtils;
import com.dorlevio.tool.PictureUtil;
import com.dorlevio.youpinyouke.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tool.choosemorepic.ImgFileListActivity;
import com.tool.choosemorepic.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the compose state across the picker and camera round trips, and the progress of a running
 * send.
 */
@SuppressLint("HandlerLeak")
public class Chat_AddCard extends BaseActivity implements View.OnClickListener {
	private EditText edit_content;//发送的文本内容
	private LinearLayout ln_back,ln_send,ln_add_pc,ln_take_picture;
	private TextView tv_can_add;
	private String object;
	/**
	 * Raw body of the post response, stored by the Volley listener and parsed by handler message
	 * 1.
	 */
	String is_success;
	/**
	 * Path returned by PhotoUtils.takePicture, read back when the camera result arrives.
	 */
	public String pictur_path;
	@SuppressWarnings("unused")
	private int windows_height,windows_width;
	/**
	 * Thumbnail at position i, file at position i and name at position i describe the same
	 * picture; the delete button removes one position from all three.
	 */
	private GridAdapter gridAdapter;
	private ArrayList<Bitmap> bitmaps_list=new ArrayList<>();
	private ArrayList<String> img_name=new ArrayList<>();
	private GridView gridView;
	private ImageView img_weixin,img_sina;
	private RequestQueue mQueue;
	private int sendIndex=0;
	/**
	 * Count of added pictures behind the "还可以添加" label, shown as 3-addIndex; for example two
	 * picked plus one photo gives 3, so the label reads 0. Each call to sendPicture also raises
	 * it.
	 */
	private int addIndex=0;
	/**
	 * Last progress text, such as "57%", shown on the picture that is uploading.
	 */
	private String percenString;
	private ProgressDialog dialog;
	/**
	 * Share toggles, flipped on each tap of their icon.
	 */
	private boolean is_sina,is_weixin;
	private String up_token;//七牛上传图片token
	private Util util;
	/**
	 * Paths returned by the multi-picker in its "files" extra.
	 */
	private ArrayList<String> listfile=new ArrayList<String>();
	private ArrayList<File> picturelist=new ArrayList<File>();	
	/**
	 * Set back to true on any failure message, on a rejected post and on empty text, so the user
	 * can send again.
	 */
	private boolean issend=true;//防止重复点击发送按钮
	int count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(Chat_AddCard.this);
		setContentView(R.layout.activity_chatcoment);
		// One request queue serves both the token request and the post request.
		mQueue= Volley.newRequestQueue(Chat_AddCard.this);
		ShareSDK.initSDK(Chat_AddCard.this);//ShareSDK初始化
		//设置软键盘的显示模式：
		//SOFT_INPUT_ADJUST_RESIZE：当有焦点产生时，软键盘被显示，布局变小。
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		 init();	
		
		windows_width=getWindowManager().getDefaultDisplay().getWidth();
		windows_height=getWindowManager().getDefaultDisplay().getHeight();
		
		gridAdapter=new GridAdapter();
		gridView.setAdapter(gridAdapter);
		
		// Shown while sending; dismissed on failure, on rejection, or after the last upload
		// completes.
		dialog=new ProgressDialog(this);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("正在上传...");
	}

	public void init(){
		gridView=(GridView) findViewById(R.id.grid_add_pic);
		ln_back=(LinearLayout) findViewById(R.id.ln_back);//返回按钮
		ln_send=(LinearLayout) findViewById(R.id.send_json);//发送按钮
		ln_add_pc=(LinearLayout) findViewById(R.id.add_pc);//从相册选择图
		ln_take_picture=(LinearLayout) findViewById(R.id.add_simle);//拍照按钮
		edit_content=(EditText) findViewById(R.id.edit_say);
		tv_can_add=(TextView) findViewById(R.id.tv_can_add);//显示可还可以添加的图片数量
		img_weixin=(ImageView) findViewById(R.id.weixin);
		img_sina=(ImageView) findViewById(R.id.sina);
		img_weixin.setOnClickListener(this);
		img_sina.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		ln_send.setOnClickListener(this);
		ln_add_pc.setOnClickListener(this);
		ln_take_picture.setOnClickListener(this);
		edit_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Every action id returns true, so the field consumes all editor actions; only
				// IME_NULL also hides the keyboard.
				switch(actionId){
				case EditorInfo.IME_NULL:
					InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
				break;
				}
				return true;
			}
		});
	}
	/* 发表动态 */  
	public void SendJson(){
		// Posts the JSON in object, so sendJson must set object first. The reply is handed to the
		// main thread as message 1, and any Volley error as message 5.
		StringRequest sendCardRequest=new StringRequest(Request.Method.POST,MyConstant.SEND_CARD,
				new Response.Listener<String>() {                          
					@Override
					public void onResponse(String arg0) {                      
						is_success=arg0;
						handler.sendEmptyMessage(1);                         
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(5);
					}
				}){
			@Override
			protected Map<String, String> getParams()throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("lr", "1");
				map.put("sy", "1");
				map.put("param", object);//动态内容的json字符串
				return map;
			}
		};
		mQueue.add(sendCardRequest);
	}
	/* 获取七牛上传token */  
	public void GetQiNiuToken(){
		// The reply is JSON whose up_token field becomes up_token; an unparseable reply is
		// reported as message 5, the same as a network error.
		StringRequest tokenRequest=new StringRequest(Request.Method.POST,MyConstant.QINNIU_TOKEN,
				new Response.Listener<String>() {                          
					@Override
					public void onResponse(String arg0) {                      
						try {
							up_token= arg0;
							JSONObject object=new JSONObject(up_token);
							up_token=object.getString("up_token");
							handler.sendEmptyMessage(0);    
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(5);
						}                     
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						handler.sendEmptyMessage(5);
					}
				}){
			@Override
			protected Map<String, String> getParams()throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("zone_name", "ypykwell");
				return map;
			}
		};
		mQueue.add(tokenRequest);
	}
	/* 发表图片 */  
	private void sendPicture(){		
		// The upload key is the file's own name, the same string img_name holds at that position,
		// so the post's image list names the uploaded objects.
		UploadManager uploadManager = new UploadManager();
		uploadManager.put(picturelist.get(sendIndex).getAbsolutePath(), picturelist.get(sendIndex).getName() ,up_token , new UpCompletionHandler() {
            @Override
            public void complete(String arg0, ResponseInfo arg1, JSONObject arg2) {
            	// The bound compares against bitmaps_list, not picturelist, so the three lists
            	// must stay the same length and order for the chain to end on the right file.
            	// A failed upload (network or token error) ends the chain; nothing is posted.
            	if(arg1.statusCode!=200){
            		handler.sendEmptyMessage(5);
            	}else if(bitmaps_list.size()>=sendIndex){
            		// sendPicture() raised sendIndex when it started this file, so here it already
            		// names the next file.
            		if(bitmaps_list.size()-1>=sendIndex){
            			tv_can_add.setText("还可以添加"+(3-sendIndex)+"张图片");
            			sendPicture();
            		}else{
            			sendJson();
            			dialog.dismiss();
            			// One stage past the last file, so every picture shows "上传成功".
            			sendIndex++;
            		}
            		gridAdapter.notifyDataSetChanged();
            	}
            }
        }, new UploadOptions(null, null, false,
                new UpProgressHandler() {
            @Override
            public void progress(String arg0, double arg1) {
            	// arg1 is a fraction; 0.575 becomes 57.5, is cast to 57 and shown as "57%".
            	double per=arg1*100;
            	percenString=String.valueOf((int)per)+"%";
            	gridAdapter.notifyDataSetChanged();
            }
        }, null));
		// sendIndex doubles as the progress stage that GridAdapter.getView reads: it is k+1 while
		// file k uploads, and after three files it reaches 4.
		sendIndex++;
		addIndex++;
	}
	/* 发表动态  获取动态text+图片文件名-字符串 */  
	public void sendJson(){
		// Serializes the current text and the whole img_name list, so the names must match the
		// files that were uploaded.
		Gson gson=new Gson();
		Json_Data json_Data=new Json_Data();
		json_Data.setContent(edit_content.getText().toString());
		json_Data.setImage(img_name);
		object=gson.toJson(json_Data);
		SendJson();
	}

	BitmapFactory.Options options=new BitmapFactory.Options();
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onActivityResult(int requestCode,int resultCode,final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		options.inSampleSize=4;
		// RESULT_FILES comes from the multi-picker and is handled before and apart from the
		// requestCode switch below.
		if (resultCode == ImgFileListActivity.RESULT_FILES) {
			 Bundle bundle = data.getExtras();
			 if(bundle!= null&&bundle.getStringArrayList("files")!=null){
					listfile=bundle.getStringArrayList("files");
					for(int i=0;i<listfile.size();i++){
						try {
							// The upload file is a compressed copy of the picked picture, while
							// the thumbnail below is decoded from the original path.
							File picturefile=createImageFile(listfile.get(i));
							picturelist.add(picturefile);
							img_name.add(picturefile.getName());
						} catch (IOException e) {
							e.printStackTrace();
						}
						bitmaps_list.add(PictureUtil.getSmallBitmap(listfile.get(i)));
					}
					// Raised by the number picked; for example addIndex 1 plus 2 picked gives 3,
					// and the label then reads 0.
					addIndex+=listfile.size();
					tv_can_add.setText("还可以添加"+(3-addIndex)+"张图片");
					gridAdapter.notifyDataSetChanged();
			 }
		}
		switch(requestCode){
		// REQUEST_TAKE_PHOTO is the camera capture, and pictur_path was set before the camera was
		// launched.
		case PhotoUtils.REQUEST_TAKE_PHOTO:
			// save() adds the upload file and its name first; the thumbnail is added only if the
			// photo decodes.
			if (resultCode==RESULT_OK) {
				String pictur_path=this.pictur_path;
				save(this.pictur_path);
				File file=new File(pictur_path);
				Bitmap b= PictureUtil.getSmallBitmap(file.getAbsolutePath());
				if (b!=null) {
					addIndex+=1;
					tv_can_add.setText("还可以添加"+(3-addIndex)+"张图片");
					bitmaps_list.add(b);
					SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyyMMddhhmmss");
					sDateFormat.format(new Date());
					gridAdapter.notifyDataSetChanged();
				}else {
					Toast.makeText(Chat_AddCard.this, "无法选择图片", Toast.LENGTH_LONG).show();
				}
			}
		break;
		}
	};
	/* 此处生成文件用于上传 */  
		private void save(String path) {
			if (path!=null) {
			try {
				File f=new File(path);
				Bitmap bm = PictureUtil.getSmallBitmap(path);
				FileOutputStream fos = new FileOutputStream(
						new File(PictureUtil.getAlbumDir(), "small_"+f.getName()));
				bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);
				
				
				File file=new File(f.getAbsolutePath().replace("sheqing_", "small_sheqing_"));
				picturelist.add(file);
				img_name.add(file.getName());
			} catch (Exception e) {
			}}else {
				Toast.makeText(Chat_AddCard.this, "请先点击拍照按钮拍摄照片", Toast.LENGTH_SHORT).show();
			}
		}
	
	/* 此处生成文件用于上传 */  
	    @SuppressLint("SimpleDateFormat")
		public static File createImageFile(String path) throws IOException {
	        File file_name=new File(path);
	    	String imageFileName = "small_"+file_name.getName()+".jpg";
	        File image = new File(PictureUtil.getAlbumDir(), imageFileName);        
	        Bitmap bm = PictureUtil.getSmallBitmap(path);
			FileOutputStream fos = new FileOutputStream(
					new File(PictureUtil.getAlbumDir(), imageFileName));
			bm.compress(Bitmap.CompressFormat.JPEG, 40, fos);			
	        image.getAbsolutePath();       
	        return image;
	    }
	  /* 适配器 */  
		class GridAdapter extends BaseAdapter{
			@Override
			public int getCount() {
				return bitmaps_list.size();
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
					// A recycled cell keeps its old views and is re-bound below.
					if (convertView==null) {
						convertView=LayoutInflater.from(Chat_AddCard.this).inflate(R.layout.chat_pictur_layout, null);
					}
					final ImageView imageView=(ImageView) convertView.findViewById(R.id.pc_layout);
					final ImageView img_shadow=(ImageView) convertView.findViewById(R.id.shadow);
					final TextView textView=(TextView) convertView.findViewById(R.id.percen);
					ImageView img_del=(ImageView) convertView.findViewById(R.id.img_del);
					// Removing the same position from all three lists keeps them aligned, and
					// lowering addIndex raises the label by one.
					img_del.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							addIndex-=1;
							tv_can_add.setText("还可以添加"+(3-addIndex)+"张图片");	
							bitmaps_list.remove(position);
							picturelist.remove(position);
							img_name.remove(position);
							notifyDataSetChanged();
							notifyDataSetInvalidated();
						}
					});
				    imageView.setImageBitmap(bitmaps_list.get(position));
				    // Overlay stages follow sendIndex: at stage k, cells before k-1 show "上传成功"
				    // and cell k-1 shows the live percentage. With two files the chain ends at 3,
				    // so cells 0 and 1 read "上传成功" and no cell 2 exists.
				    if(sendIndex==1&&position==0){
						img_shadow.setVisibility(View.VISIBLE);
						textView.setText(percenString);
				    }
				    if(sendIndex==2){
						if(position==0){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
						if(position==1){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText(percenString);
						}
					}
				    if(sendIndex==3){
						if(position==0){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
						if(position==1){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
						if(position==2){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText(percenString);
						}
					}
				    // Reached only when a third file has completed and the chain has stepped one
				    // stage past it.
				    if(sendIndex==4){
						if(position==0){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
						if(position==1){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
						if(position==2){
							img_shadow.setVisibility(View.VISIBLE);
							textView.setText("上传成功");
						}
					}
					return convertView;
			}
			
		}
			
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.ln_back://退出动态界面
				finish();
			break;
			case R.id.send_json:
				// With no pictures the text is posted directly, with no token. Empty text only
				// shows a toast, and send stays enabled.
				if (picturelist.size()==0&&issend) {
					if (edit_content.getText().toString().length()>0) {
						issend=false;
						dialog.show();
						sendJson();	
					}else {
						showToast("内容不能为空哦");
					}
				}else if (issend) {
					issend=false;
					InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
					GetQiNiuToken();
				}
			break;
			case R.id.add_pc:
				// The cap is the thumbnail count; the picker is told how many slots remain,
				// 3-addIndex.
				if (bitmaps_list.size()==3) {
					showToast("最多上传三张图片哦");
				}else {
					listfile.clear();
					Intent intent=new Intent(Chat_AddCard.this, ImgFileListActivity.class);
						intent.putExtra("num", 3-addIndex);
						// The result is recognized by RESULT_FILES in onActivityResult, not by
						// this request code.
						startActivityForResult(intent, 0);	
				}
			break;
			
			case R.id.add_simle:
				if (bitmaps_list.size()==3) {
					showToast("最多上传三张图片哦");
				}else {
					try {
						// If takePicture throws, pictur_path keeps its previous value.
						pictur_path=PhotoUtils.takePicture(Chat_AddCard.this);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
				break;
			case R.id.sina:
				// Turning this on shares the current text at once; turning it off only changes the
				// icon.
				is_sina=!is_sina?true:false;//每点击一次，标志取反
				if(is_sina){
					//使用微博分享
					SinaWeibo.ShareParams sp=new SinaWeibo.ShareParams();
					sp.setText(edit_content.getText().toString());
					Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
					// Removing the stored account before authorize asks for a fresh login on each
					// share.
					plat.removeAccount();
					plat.authorize();
					// Outcomes arrive through OneKeyShareCallback as handler messages 2 to 4.
					plat.setPlatformActionListener(new OneKeyShareCallback());
					plat.share(sp);
					// Selecting this option shows the other option's icon as unselected, but the
					// other flag is left as it is.
					img_sina.setBackgroundResource(R.drawable.sina);
					img_weixin.setBackgroundResource(R.drawable.weixin1);
				}else {
					img_sina.setBackgroundResource(R.drawable.sina1);
				}
				
			break;
			case R.id.weixin:
			is_weixin=!is_weixin?true:false;//每点击一次，标志取反
				if(is_weixin){
					SinaWeibo.ShareParams sp=new SinaWeibo.ShareParams();
					sp.setText(edit_content.getText().toString());
					sp.setImageUrl("http://cdn.uehtml.com/201405/1400853367451.png");
					ShareSDK.getPlatform(SinaWeibo.NAME);
					// This share registers no listener, so no share outcome message follows it.
					Platform platfriend = ShareSDK.getPlatform("WechatMoments");
					platfriend.share(sp);
					img_weixin.setBackgroundResource(R.drawable.weixin);
					img_sina.setBackgroundResource(R.drawable.sina1);
				}else {
					img_weixin.setBackgroundResource(R.drawable.weixin1);
				}
				
			break;
			}
		}
		@SuppressLint("ShowToast")
		class OneKeyShareCallback implements PlatformActionListener{
			@SuppressLint("ShowToast")
			@Override
			public void onComplete(Platform plat, int action,
					HashMap<String, Object> res) {
					Log.d(getClass().getSimpleName(), res.toString());
					handler.sendEmptyMessage(2);
			}
			@SuppressLint("ShowToast")
			@Override
			public void onError(Platform plat, int action, Throwable t) {
				t.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			@Override
			public void onCancel(Platform plat, int action) {
				handler.sendEmptyMessage(4);
			}
		}
		/**
		 * Network and share callbacks post here so the UI work runs on the main thread. Message 0
		 * means the upload token is ready, 1 means the post was answered, 2 to 4 are the share
		 * outcomes, and 5 means the token request, an upload or the post failed.
		 */
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0:
					// The token is requested only when picturelist is not empty, so this path
					// starts the upload chain whenever thumbnails exist.
					if(edit_content.getText().toString().length()>0){
						if (bitmaps_list.size()>0) {
							dialog.show();
							// A resend after a failure starts again from the first picture.
							sendIndex=0;
							sendPicture();
						}
					}else{
						issend=true;
						showToast("内容不能为空哦");
					}
				break;
				case 1:
					try {
						// The reply must carry is_success "1" to finish the activity. Any other
						// value shows the server's reason and re-enables send, and an unparseable
						// reply falls through to message 5.
						JSONObject object=new JSONObject(is_success);
						if (object.getString("is_success").equals("1")) {
							showToast("发表成功");
							finish();
						}else {
							dialog.dismiss();
							issend=true;
							showToast(object.getString("reason"));
						}
					} catch (JSONException e) {
						sendEmptyMessage(5);
					}
				break;
				case 2:
					Toast.makeText(Chat_AddCard.this, "分享成功！", Toast.LENGTH_SHORT).show();
				break;
				case 3:
					Toast.makeText(Chat_AddCard.this, "分享失败！", Toast.LENGTH_SHORT).show();
				break;
				case 4:
					Toast.makeText(Chat_AddCard.this, "分享取消！", Toast.LENGTH_SHORT).show();
				break;
				case 5:
					// Re-enables send after a failed token request, upload or post.
					dialog.dismiss();
					issend=true;
					showToast("网络异常，请稍后再试");
				break;
				}
				
			}
		};
	}
