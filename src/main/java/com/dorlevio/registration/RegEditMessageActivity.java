/*
 * Activity that collects a new user's profile (avatar, birth date, job, area, names, sex,
 * introduction) and submits it. onCreate wires the views and calls GetArea, which fills jobArray
 * and address for the two picker adapters. A photo from the camera or gallery passes through
 * onActivityResult, beginCrop and handleCrop, which sets headBitmap and img_name. Submitting
 * checks the fields, then GetQiNiuToken fetches up_token and posts message 3. The handler then
 * calls sendJson, which builds the JSON and posts the form, and, if a photo exists, sendJpj, which
 * uploads it under img_name.
 */
package com.dorlevio.registration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorlevio.me.User_Data;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own clicks and to the sex radio group. The shared fields carry state between
 * callbacks: select_id, sex, img_name, headBitmap, up_token and object are written by pickers or
 * network callbacks and read later at submit time.
 */
@SuppressLint("HandlerLeak")
public class RegEditMessageActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener {
	private LinearLayout ln_back;
	private LinearLayout  ln_send;
	private ImageView img_userhead; // 用来显示用户头像
	private Button button; // 从本地选取图片
	private Button btn_tpc;	 //拍照
	/**
	 * Filled only by GetArea's response; stays empty if that request fails, so the job dialog then
	 * lists nothing.
	 */
	private ArrayList<String> jobArray;  //读取职业类型
	/**
	 * Each entry holds the keys "area_name" (shown to the user) and "area_id" (sent to the
	 * server).
	 */
	private ArrayList<HashMap<String, String>> address;  //读取地址类型
	String strArea;
	private EditText edt_birth;  //出生日期
	private EditText edt_job;   //职业
	private EditText edt_adress;  //城市地址
	private EditText edt_nickname;  //昵称
	private EditText edt_readname;  //真实姓名
	private EditText edt_signature;  //自我介绍
	private EditText edt_insert_date;  //介绍日期
	private TextView activity_tittle_tv;
	private TextView zhuce;
	private ProgressDialog dialog;
	/**
	 * Matches the picker's starting date. If the user confirms without moving the picker, this
	 * text goes into edt_birth as is.
	 */
	private String str_birth="1990-9-15";
	/**
	 * img_name is both the avatar value in the submitted JSON and the upload key, so the two refer
	 * to the same file; it stays empty until a crop succeeds. object holds the Gson JSON built by
	 * sendJson.
	 */
	private String img_name="",object="";
	/**
	 * Set only when an area row is tapped; the submit check needs it non-empty, so an area must be
	 * picked from the dialog.
	 */
	private String select_id=""; 
	private RadioGroup radioGroup;
	private Dialog builder;
	private RequestQueue mQueue;
	String reason;
	String up_token;
	private String avatar,birth_date,insert_date,job,name,nickname,sex,signature,member_address;  //个人信息
	private Uri photoUri;
	/**
	 * Non-null only after a successful crop; decides in message 3 whether sendJpj runs.
	 */
	private Bitmap headBitmap;
	private String userinfo;
	private RelativeLayout rlt_looding;
	private LinearLayout ln_tryead;
	// 以下是于拍照有关的操作
	private final int PIC_FROM_CAMERA = 1;
	/**
	 * Request code shared by the gallery intent and the system crop intent; both results go to
	 * beginCrop.
	 */
	private final int PIC_FROM＿LOCALPHOTO = 20;//用来区别是照相获取还是从本地获取
	public static String pictur_path;
	private EditText detail_address;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_editmessage);
		mQueue = Volley.newRequestQueue(this);//Volley框架
		activity_tittle_tv=(TextView)findViewById(R.id.activity_tittle_tv);
		activity_tittle_tv.setText("完善个人信息");
		
		jobArray=new ArrayList<String>();
		address=new ArrayList<HashMap<String,String>>();
		button = (Button) findViewById(R.id.select_photo);
		img_userhead = (ImageView) findViewById(R.id.img_userhead);
		btn_tpc=(Button)findViewById(R.id.take_picture);
		edt_birth = (EditText) findViewById(R.id.select_birth);
		edt_adress = (EditText) findViewById(R.id.select_adress);
		edt_nickname = (EditText) findViewById(R.id.edt_nickname);
		edt_readname = (EditText) findViewById(R.id.edt_readname);
		edt_job = (EditText) findViewById(R.id.edt_job);
		detail_address = (EditText) findViewById(R.id.detail_address);
		zhuce=(TextView)findViewById(R.id.zhuce);
		zhuce.setVisibility(View.INVISIBLE);
		edt_insert_date = (EditText) findViewById(R.id.edt_insert_date);
		edt_insert_date.setVisibility(View.INVISIBLE);		
		edt_signature = (EditText) findViewById(R.id.edt_signature);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_send = (LinearLayout) findViewById(R.id.send_json);
		radioGroup=(RadioGroup)findViewById(R.id.group_sex);
		radioGroup.setOnCheckedChangeListener(this);
		// With TYPE_NULL no keyboard opens, so these three fields are filled only through the
		// dialogs opened by their focus listeners.
		edt_job.setInputType(InputType.TYPE_NULL);
		edt_birth.setInputType(InputType.TYPE_NULL);
		edt_adress.setInputType(InputType.TYPE_NULL);//设置只读
		
		rlt_looding=(RelativeLayout)findViewById(R.id.rlt_looding);
		ln_tryead=(LinearLayout)findViewById(R.id.ln_tryead);
		rlt_looding.setVisibility(View.GONE);
		ln_tryead.setVisibility(View.VISIBLE);
		
	
		// This must come after the listener is registered. The check fires
		// onCheckedChanged, so sex starts as "1" and is never null when the submit check reads it.
		radioGroup.check(R.id.rid_boy);
		edt_birth.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					select_data();
				}
			}
		});
		// The focus listener opens the job picker each time the field gains focus, because no
		// typed input is possible.
		edt_job.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// builder is one shared field for the job and address dialogs, so a row click
					// in either adapter dismisses whichever dialog was opened last.
					builder= new Dialog(RegEditMessageActivity.this);
					View view = LayoutInflater.from(RegEditMessageActivity.this).inflate(R.layout.dialog_listview, null);
					ListView listView=(ListView)view.findViewById(R.id.lv_dialog);
					listView.setAdapter(new MyListAdapter());
					builder.setContentView(view);
					builder.setTitle("请选择您的职业");
					builder.show();
					// Dropping focus right away lets the next tap focus the field again and reopen
					// the dialog.
					edt_job.clearFocus();
				}
			}
		});
		edt_adress.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					builder= new Dialog(RegEditMessageActivity.this);
					View view = LayoutInflater.from(RegEditMessageActivity.this).inflate(R.layout.dialog_listview, null);
					ListView listView=(ListView)view.findViewById(R.id.lv_dialog);
					listView.setAdapter(new MyListAddressAdapter());
					builder.setContentView(view);
					builder.setTitle("请选择您的地址");
					builder.show();
					edt_adress.clearFocus();
				}
			}
		});
		img_userhead.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		ln_send.setOnClickListener(this);
		btn_tpc.setOnClickListener(this);
		button.setOnClickListener(this);
		dialog=new ProgressDialog(this);
		// Started once here; the pickers read whatever has arrived by the time they open.
		GetArea();
		
		
	}
	/*
	 * 获得服务器上数据方法
	 */
	public void GetArea(){
		// The response is expected to hold a "job" array of strings and an "address" array of
		// objects with area_name and area_id. A JSONException partway leaves the lists partly
		// filled.
		StringRequest MyaddressRequest=new StringRequest(Method.POST,MyConstant.MY_ADDRESS,new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					strArea=response;
					JSONObject object =new JSONObject(strArea);
					
					JSONArray array=object.getJSONArray("job");//解析的职业
					for (int i = 0; i < array.length(); i++) {
						jobArray.add(array.get(i).toString());
					}
					JSONArray address_array=new JSONObject(strArea).getJSONArray("address");
					
					for (int i = 0; i < address_array.length(); i++) {
						JSONObject ad_obj=address_array.getJSONObject(i);
						HashMap<String, String> hashMap =new HashMap<String, String>();
						hashMap.put("area_name",ad_obj.getString("area_name"));
						hashMap.put("area_id",ad_obj.getString("area_id"));
						address.add(hashMap);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Volley框架会自动把有接口变成表单数据，post给服务器
				map.put("area_id", "王五是逗B");
				return map;
			}

		};
		mQueue.add(MyaddressRequest);
	}
	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera case has no break, but the if chain below tests other request codes, so a
		// camera result only triggers beginCrop(photoUri); photoUri is the file the camera wrote
		// to.
		switch (requestCode) {
		case PIC_FROM_CAMERA:
			if (resultCode == RESULT_OK) 
			{
				beginCrop(photoUri);
			}
		}
		//从图库获取图片
		if (requestCode==Crop.REQUEST_PICK&&resultCode==RESULT_OK) {
			// Crop.REQUEST_PICK is the gallery pick started by Crop.pickImage. The cropped
			// result comes back as Crop.REQUEST_CROP and is handled by handleCrop whatever its
			// result code.
			beginCrop(data.getData());
		}else if (requestCode==PIC_FROM＿LOCALPHOTO&&resultCode==RESULT_OK) {
			beginCrop(data.getData());
		}else if (requestCode==Crop.REQUEST_CROP) {
			//裁剪成功
			handleCrop(resultCode, data);
		}
	}

	/**
	 * Crops the picture to a square into the cache file "cropped". The Crop library delivers the
	 * result to onActivityResult as Crop.REQUEST_CROP.
	 */
	private void beginCrop(Uri source) {
		File file = new File(getCacheDir(), "cropped");
		if (file.exists()){
			// Removes the previous crop so the output file holds only this crop's result.
			file.delete();
		}
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	private void handleCrop(int resultCode, Intent result) {
		// Only RESULT_OK replaces the avatar; a cancelled crop keeps the earlier bitmap and name,
		// and Crop.RESULT_ERROR shows the library's error message.
		if (resultCode == RESULT_OK) {	
			//产生唯一的字符串作为图片名
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");  
			// The name is built from the current time to the second, for example
			// "20240101093005.jpg".
			img_name = sDateFormat.format(new Date())+".jpg";  
			headBitmap=decodeUriAsBitmap(Crop.getOutput(result));
			img_userhead.setImageBitmap(headBitmap);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 设置头像图片并生成图片名
	 */
	@SuppressLint("SimpleDateFormat")
	public void setUserPhoto(Bitmap bitmap) {
		// A null bitmap clears headBitmap, so no upload is made at submit.
		if (bitmap != null) {
			headBitmap = bitmap;
			img_userhead.setImageBitmap(headBitmap);
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddhhmmss");  
			img_name = sDateFormat.format(new Date())+".jpg"; 
		}else {
			showToast("未获取到图片"+pictur_path);
			headBitmap=null;
		}
	}
	/**
	 * Shows a date picker in a dialog; only the positive button copies str_birth into edt_birth,
	 * while cancel leaves the field unchanged.
	 */
	@SuppressLint("SimpleDateFormat")
	public void select_data(){
		View view = LayoutInflater.from(this).inflate(R.layout.activity_datatimepicker, null);
		DatePicker datepicker=(DatePicker)view.findViewById(R.id.dpPicker);
		final Calendar calendar=Calendar.getInstance();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

		// Months are zero-based here, so 8 is September, matching the "1990-9-15" default of
		// str_birth.
		datepicker.init(1990, 8, 15, new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				
				calendar.set(year, monthOfYear, dayOfMonth);
				// Each change reformats the date with two-digit fields, e.g. year 1990, month 8,
				// day 5 gives "1990-09-05".
				str_birth=format.format(calendar.getTime()).toString();
			}
		});
		
		Dialog dialog=new AlertDialog.Builder(this)
		.setView(view)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				edt_birth.setText(str_birth);
				edt_birth.clearFocus();
				// Moving focus to the avatar keeps edt_birth from holding focus, so a later tap
				// opens the picker again.
				img_userhead.requestFocus();  //取掉焦点
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();
		dialog.show();
		
	}
	
	/*
	 * 获取七牛上传凭证
	 * */
	public void GetQiNiuToken(){
		// First network step of a submit. Only a parseable response continues the chain through
		// message 3; an error or bad JSON stops silently.
		StringRequest QiniuTokenRequest=new StringRequest(Method.POST,MyConstant.QINNIU_TOKEN,new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					up_token=response;
					JSONObject object=new JSONObject(up_token);
					up_token=object.getString("up_token");
					// The token is stored before message 3 is sent, because sendJpj reads
					// up_token when it runs. A parse failure sends nothing, so neither save
					// nor upload happens.
					handler.sendEmptyMessage(3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The same server_token and "sy" pair also opens the profile request in SendJson.
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("zone_name", "ypykavatar");
				return map;
			}

		};
		mQueue.add(QiniuTokenRequest);
	}
	/*
	 * 设置个人资料
	 * */
	public void SendJson(){
		// Posts the profile as form fields: param carries the JSON from sendJson, and the area and
		// name fields are read from the views again when Volley builds the request body.
		StringRequest SendJsonRequest=new StringRequest(Method.POST,MyConstant.MY_SETUSERINFOR,new Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					reason=response;
					JSONObject object_is=new JSONObject(reason);
					// The server's "reason" text is kept in the field so message 2 can show it on
					// the handler's thread.
					reason=object_is.getString("reason");
					handler.sendEmptyMessage(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		},new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// Volley框架会自动把有接口变成表单数据，post给服务器
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("lr", "1");
				map.put("param", object);
				map.put("address_detail", detail_address.getText().toString());
				map.put("address_id", "0");
				map.put("address_info", edt_adress.getText().toString());
				// The area picked in the address dialog; the second and third area levels are sent
				// empty.
				map.put("area_id_one", select_id+"");
				map.put("area_id_two", "");
				map.put("area_id_three", "");
				map.put("truename", edt_readname.getText().toString());
				map.put("mobile", MyConstant.PHONE);
				return map;
			}

		};
		mQueue.add(SendJsonRequest);
	}
	/**
	 * Copies the form into a User_Data, serializes it with Gson into object, then calls SendJson
	 * if its field checks pass; otherwise it dismisses the progress dialog and shows a toast.
	 * object must be set before SendJson because getParams reads it.
	 */
	public void sendJson() {
		Gson gson= new Gson();
		User_Data user_Data=new User_Data();
		user_Data.setArea(select_id);
		user_Data.setAvatar(img_name);
		user_Data.setBirth_date(edt_birth.getText().toString());
		user_Data.setJob(edt_job.getText().toString());
		user_Data.setNickname(edt_nickname.getText().toString());
		user_Data.setSex(sex);
		user_Data.setSignature(edt_signature.getText().toString());
		user_Data.setName(edt_readname.getText().toString());
		object = gson.toJson(user_Data);
		if (select_id!=""&&edt_birth.getText().toString()!=""&&edt_job.getText().toString()!=""&&edt_nickname.getText().toString()!=""&&sex!=""&&edt_signature.getText().toString()!=""&&edt_readname.getText().toString()!="") {
			SendJson();
		}else {
			dialog.dismiss();
			showToast("您还有信息没填写，请完善所有信息哦");
			
		}
		
	}
	/**
	 * Uploads headBitmap to Qiniu under img_name with up_token. The bytes come from zoomImage with
	 * 100 by 100 and then Bitmap2Bytes.
	 */
	public void sendJpj() {
		showToast("上传图片");
		UploadManager uploadManager=new UploadManager();
		uploadManager.put(Bitmap2Bytes(zoomImage(headBitmap, 100d,100d)), img_name, up_token, new UpCompletionHandler() {
			
			@Override
			public void complete(String key, ResponseInfo info,
					JSONObject response) {
				// Runs on every completion, without checking info, so the activity closes whether
				// the upload worked or not.
				RegEditMessageActivity.this.finish();
			}
		}, new UploadOptions(null, null, false, new UpProgressHandler() {
			
			@Override
			public void progress(String key, double percent) {
			}
		}, null));
	}
	/**
	 * Built as a field initializer, so it binds to the looper of the thread creating the activity,
	 * and handleMessage runs there. Message 3 starts the save and upload; message 2 ends the flow
	 * after the profile save.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				
				// reason was set by SendJson's listener just before this message was sent.
				showToast(reason);
				System.out.println("address_detail:"+detail_address.getText().toString());
				System.out.println("address_info:"+edt_adress.getText().toString());
				System.out.println("mobile:"+MyConstant.PHONE);
				openActivity(MainActivity.class);
				finish();
				break;
			case 0:
				edt_birth.setText(birth_date);
				edt_adress.setText(member_address);
				edt_nickname.setText(nickname);
				if (sex.equals("1")||sex.equals("男")) {
					radioGroup.check(R.id.rid_boy);
				}else {
					radioGroup.check(R.id.rid_girl);
				}
				edt_job.setText(job);
				edt_insert_date.setText(insert_date);
				edt_signature.setText(signature);
				edt_readname.setText(name);
				imageLoader.displayImage(avatar, img_userhead, dspoptions);
				break;
			case 3:
				sendJson();
				// Without a cropped photo only the profile is sent.
				if (headBitmap!=null) {
					sendJpj();
				}else {
					dialog.dismiss();
					
					
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			openActivity(MainActivity.class);
			finish();
			break;
		case R.id.send_json:
			showToast("正在提交数据，请稍后...");
			// These checks run before any network call, so an incomplete form never asks for a
			// token. This list also requires detail_address, which sendJson's checks do not.
			if (!select_id.equals("")&&!edt_birth.getText().toString().equals("")&&!edt_job.getText().toString().equals("")&&!edt_nickname.getText().toString().equals("")
					&&!sex.equals("")&&!edt_signature.getText().toString().equals("")&&!edt_readname.getText().toString().equals("")&&!detail_address.getText().toString().equals("")) {
				GetQiNiuToken();

			}else {
				showToast("您还有信息没填写，要完善所有信息哦");
			}
			
			break;
		case R.id.img_userhead:
			// Tapping the avatar opens the gallery with the system crop extras. The picked picture
			// is then cropped by the Crop library, as with the select_photo button.
			doHandlerPhoto(PIC_FROM＿LOCALPHOTO);
			break;
		case R.id.select_photo:		//从本地选择图片
			Crop.pickImage(this);
			break;
		case R.id.take_picture:		//拍照
			doHandlerPhoto(PIC_FROM_CAMERA);
			break;
		// A direct click path to the same job dialog the focus listener opens.
		case R.id.edt_job:
			builder= new Dialog(RegEditMessageActivity.this);
			View view = LayoutInflater.from(RegEditMessageActivity.this).inflate(R.layout.dialog_listview, null);
			ListView listView=(ListView)view.findViewById(R.id.lv_dialog);
			listView.setAdapter(new MyListAdapter());
			builder.setContentView(view);
			builder.setTitle("请选择您的职业");
			builder.show();
			break;
		default:
			break;
		}

	}
	/**
	 * Gallery picker for images with the system crop extras; the crop output goes to photoUri, so
	 * doHandlerPhoto must set photoUri before this is used.
	 */
	public Intent getCropImageIntent() {

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		setIntentParams(intent);
		return intent;

	}

	private void cropImageUriByTakePhoto() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		setIntentParams(intent);
		startActivityForResult(intent, PIC_FROM＿LOCALPHOTO);
	}
	/**
	 * Asks for a 1:1 crop scaled to 100 by 100, written to photoUri as JPEG rather than returned
	 * inline.
	 */
	private void setIntentParams(Intent intent) {
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("scale", true);

		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}
	/**
	 * Both paths first create upload/upload.jpeg on external storage and point photoUri at it, so
	 * the camera writes there and beginCrop reads it back. Any exception is only logged and no
	 * activity is started.
	 */
	private void doHandlerPhoto(int type) {
		try {
			File pictureFileDir = new File( Environment.getExternalStorageDirectory(), "/upload");  
	        if (!pictureFileDir.exists()) {  
	            pictureFileDir.mkdirs();  
	        }  
			File savePath = new File(pictureFileDir, "upload.jpeg");
			if(!savePath.exists()) savePath.createNewFile();
			photoUri = Uri.fromFile(savePath);
			Intent intent;
			if (type == PIC_FROM＿LOCALPHOTO) {
				intent = getCropImageIntent();
				startActivityForResult(intent, PIC_FROM＿LOCALPHOTO);
			} else {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(cameraIntent, PIC_FROM_CAMERA);
			}
		} catch (Exception e) {
			Log.i("HandlerPicError", "处理图片出现错误");
		}
	}
/**
 * Returns null if the uri cannot be opened or the stream cannot be decoded. An IOException from
 * close still returns the decoded bitmap.
 */
private Bitmap decodeUriAsBitmap(Uri uri){
	Bitmap bitmap = null;
	try {
			InputStream in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
	} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
	} catch (IOException e) {
			e.printStackTrace();
	}
	return bitmap;
}
	
/**
 * Maps the boy button to "1" and the girl button to "2"; any other id leaves sex unchanged.
 */
@Override
public void onCheckedChanged(RadioGroup group, int checkedId) {
	switch (checkedId) {
	case R.id.rid_boy:
		sex="1";
		break;

	case R.id.rid_girl:
		sex="2";
		break;
	}
	
}
/**
 * Lists jobArray in the job dialog. A tapped row writes its text into edt_job and closes the
 * shared dialog.
 */
class MyListAdapter extends BaseAdapter{

	@Override
	public int getCount() {
		return jobArray.size();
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
			convertView=LayoutInflater.from(RegEditMessageActivity.this).inflate(R.layout.rlt_tv, null);
		}
		TextView tView=(TextView)convertView.findViewById(R.id.kouwei);
		tView.setText(jobArray.get(position));
		// position is captured final, so a recycled row gets a new listener for its current
		// position on each bind.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edt_job.setText(jobArray.get(position));
				builder.dismiss();
			}
		});
		return convertView;
	}
	
}
/**
 * Lists areas by area_name; a tapped row also stores its area_id in select_id, which submit needs.
 */
class MyListAddressAdapter extends BaseAdapter{

	@Override
	public int getCount() {
		return address.size();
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
			convertView=LayoutInflater.from(RegEditMessageActivity.this).inflate(R.layout.rlt_tv, null);
		}
		TextView tView=(TextView)convertView.findViewById(R.id.kouwei);
		tView.setText(address.get(position).get("area_name"));
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				edt_adress.setText(address.get(position).get("area_name"));
				// Only this assignment sets select_id, so edt_adress and select_id always come
				// from the same entry.
				select_id=address.get(position).get("area_id");
				builder.dismiss();
			}
		});
		return convertView;
	}
	
}
}
