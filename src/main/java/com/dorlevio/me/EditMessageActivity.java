/*
 * Lets the user view and edit their profile: on create it fetches job and area choices and the
 * current profile, and fills the form through the UI handler. A new avatar can come from the
 * camera, the gallery or the Crop library's picker, and is square-cropped into headBitmap.
 * Submitting checks the required fields, then asks for a Qiniu upload token. When the token
 * arrives, the handler posts the profile JSON and, if an avatar was chosen, uploads it under
 * img_name. The screen closes when the save reply or the upload completion arrives, or when the
 * profile load fails.
 */
package com.dorlevio.me;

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
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑信息
 */
@SuppressLint("HandlerLeak")
public class EditMessageActivity extends BaseActivity implements
		OnClickListener, OnCheckedChangeListener {

	// 相机拍摄照片
	private final int PIC_FROM_CAMERA = 1;
	// 相册中选择
	private final int PIC_FROM＿LOCALPHOTO = 20;
	/**
	 * File URI of upload.jpeg set in doHandlerPhoto; the camera writes there and the
	 * PIC_FROM_CAMERA result crops from it, so it must be set before any photo intent starts.
	 */
	private Uri photoUri;
	private Button button;// 从相册中选取方式
	private Button btn_tpc;// 从照相机拍摄方式
	private EditText edt_birth;
	private EditText edt_adress;
	private EditText edt_nickname;
	private EditText edt_readname;
	private EditText detail_address;// 详细地址
	private EditText edt_job;
	private EditText edt_insert_date;
	private EditText edt_signature;
	private RadioGroup radioGroup;// 性别的标识
	private ImageView img_userhead;
	private LinearLayout ln_back;// 箭头
	private LinearLayout ln_send;// 发送人员的编辑信息
	private ProgressDialog dialog;
	private RelativeLayout rlt_looding;
	private LinearLayout ln_tryead;
	/**
	 * Used when the date dialog's OK is pressed with no date change; a chosen date overwrites it
	 * in yyyy-MM-dd form, e.g. "1990-09-15".
	 */
	private String str_birth = "1990-9-15";
	private String strjob;
	/**
	 * Filled by GetMyjob and read by MyListAdapter; stays empty if that request fails, so the job
	 * dialog then shows no rows.
	 */
	private ArrayList<String> jobArray;
	/**
	 * Each entry holds the keys area_name and area_id, read by MyListAddressAdapter.
	 */
	private ArrayList<HashMap<String, String>> address;
	/**
	 * Set only by a finished crop or setUserPhoto; when null, the handler's token step skips the
	 * avatar upload.
	 */
	private Bitmap headBitmap;// 头像bitmap类型
	private RequestQueue mQueue;
	/** 标识是第一次联网还是提交 */
	private boolean isfrist;
	/**
	 * Set by GetQiniuToken to the parsed "up_token" value before message 3 triggers the upload
	 * that needs it.
	 */
	String up_token;
	String reason;
	/** 上传的头像图片名 */
	private String img_name = "";
	private String userinfo = "";
	private String nickname = "";// 昵称
	private String signature = "";// 个性签名
	private String sex = "";// 性别
	private String avatar = "";// 头像
	private String birth_date = "";// 出生日期
	private String job = "";// 职业
	private String member_address = "";// 地址
	private String insert_date = "";// 填写时间
	private String address_detail = "";// 详细地址
	private String address_id = "";// 地址ID
	private String name;// 真实名字
	/** 提交的JSON字符串 */
	private String object = "";
	/**
	 * Holds the most recent job or area dialog; the list adapters dismiss whichever dialog is
	 * stored here when a row is tapped.
	 */
	private Dialog builder;
	/**
	 * Set only when an area row is tapped, so it stays empty and is sent as an empty area unless
	 * the user picks from the list.
	 */
	private String select_id = "";// 地址所传参数id
	public static String pictur_path;

	/**
	 * Both requests are queued here; their responses can arrive in either order, and only the
	 * profile reply drives the form display through the handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_editmessage);
		mQueue = Volley.newRequestQueue(this);
		init();
		GetMyjob();
		GetMyInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Binds views and listeners; the job, birth and area fields take no keyboard input and open
	 * pickers on focus instead.
	 */
	public void init() {
		jobArray = new ArrayList<String>();
		address = new ArrayList<HashMap<String, String>>();
		button = (Button) findViewById(R.id.select_photo);
		img_userhead = (ImageView) findViewById(R.id.img_userhead);
		btn_tpc = (Button) findViewById(R.id.take_picture);
		edt_birth = (EditText) findViewById(R.id.select_birth);
		edt_adress = (EditText) findViewById(R.id.select_adress);
		edt_nickname = (EditText) findViewById(R.id.edt_nickname);
		edt_readname = (EditText) findViewById(R.id.edt_readname);
		detail_address = (EditText) findViewById(R.id.detail_address);
		edt_job = (EditText) findViewById(R.id.edt_job);
		edt_insert_date = (EditText) findViewById(R.id.edt_insert_date);
		edt_signature = (EditText) findViewById(R.id.edt_signature);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		ln_send = (LinearLayout) findViewById(R.id.send_json);
		radioGroup = (RadioGroup) findViewById(R.id.group_sex);
		radioGroup.setOnCheckedChangeListener(this);
		// TYPE_NULL hides the soft keyboard, so these fields change only through their pickers.
		edt_job.setInputType(InputType.TYPE_NULL);
		edt_birth.setInputType(InputType.TYPE_NULL);
		edt_adress.setInputType(InputType.TYPE_NULL);
		rlt_looding = (RelativeLayout) findViewById(R.id.rlt_looding);
		ln_tryead = (LinearLayout) findViewById(R.id.ln_tryead);
		// Focus, not click, opens the date dialog; the dialog's OK handler moves focus away so the
		// field can trigger it again.
		edt_birth.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus)
					select_data();
			}
		});
		edt_job.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					builder = new Dialog(EditMessageActivity.this);
					View view = LayoutInflater.from(EditMessageActivity.this)
							.inflate(R.layout.dialog_listview, null);
					ListView listView = (ListView) view
							.findViewById(R.id.lv_dialog);
					listView.setAdapter(new MyListAdapter());
					builder.setContentView(view);
					builder.setTitle("请选择您的职业");
					builder.show();
					// Clearing focus right away lets the next tap on the field focus it again and
					// reopen the dialog.
					edt_job.clearFocus();
				}
			}
		});
		edt_adress.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if (hasFocus) {
					builder = new Dialog(EditMessageActivity.this);
					View view = LayoutInflater.from(EditMessageActivity.this)
							.inflate(R.layout.dialog_listview, null);
					ListView listView = (ListView) view
							.findViewById(R.id.lv_dialog);
					listView.setAdapter(new MyListAddressAdapter());
					builder.setContentView(view);
					builder.setTitle("请选择您的地址");
					builder.show();
					// Same as for the job field: without clearing focus a second tap would not
					// reopen the area list.
					edt_adress.clearFocus();
				}
			}
		});
		img_userhead.setOnClickListener(this);
		ln_back.setOnClickListener(this);
		ln_send.setOnClickListener(this);
		btn_tpc.setOnClickListener(this);
		button.setOnClickListener(this);
		dialog = new ProgressDialog(this);

	}

	/**
	 * Parses the member object into fields and posts message 0 to fill the form; a JSON error or
	 * network error posts 10, which closes the screen.
	 */
	public void GetMyInfo() {
		StringRequest UserinfoRequest = new StringRequest(Method.POST,
				MyConstant.MY_USERINFOR, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							userinfo = response;
							JSONObject object = new JSONObject(userinfo);
							// Responses are parsed only while isfrist is false; handler case 0
							// sets it to true, so any later reply is ignored.
							if (!isfrist) {
								JSONObject member_object = object
										.getJSONObject("member");
								nickname = member_object.getString("nickname");
								signature = member_object
										.getString("signature");
								sex = member_object.getString("sex");
								avatar = member_object.getString("avatar");
								name = member_object.getString("name");
								birth_date = member_object
										.getString("birth_date");
								insert_date = member_object
										.getString("insert_date");
								job = member_object.getString("job");
								member_address = member_object
										.getString("member_address");
								address_detail = member_object
										.getString("address_detail");
								address_id = member_object
										.getString("address_id");
								// Fields are filled on the network callback, then the handler
								// copies them into the views.
								handler.sendEmptyMessage(0);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(10);
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						showToast("网络异常，请稍后再试");
						handler.sendEmptyMessage(10);
					}
				}) {
			// Volley calls this when it builds the POST body, sending the server and user tokens
			// with two fixed flags.
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");

				return map;
			};
		};
		mQueue.add(UserinfoRequest);

	}

	/**
	 * Requests the choice lists: the reply's "job" array becomes jobArray strings and "address"
	 * objects become area_name/area_id maps; errors are ignored.
	 */
	public void GetMyjob() {
		StringRequest MyaddressRequest = new StringRequest(Method.POST,
				MyConstant.MY_ADDRESS, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							strjob = response;
							// The response string is parsed twice, once per array; a missing "job"
							// key throws before the address list is read.
							JSONArray array = new JSONObject(strjob)
									.getJSONArray("job");
							for (int i = 0; i < array.length(); i++) {
								jobArray.add(array.get(i).toString());
							}
							JSONArray address_array = new JSONObject(strjob)
									.getJSONArray("address");
							// Entries added before a JSON error stay in the lists, since the catch
							// does not clear them.
							for (int i = 0; i < address_array.length(); i++) {
								JSONObject ad_obj = address_array
										.getJSONObject(i);
								HashMap<String, String> hashMap = new HashMap<String, String>();
								hashMap.put("area_name",
										ad_obj.getString("area_name"));
								hashMap.put("area_id",
										ad_obj.getString("area_id"));
								address.add(hashMap);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				}) {
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				// The request sends this single fixed area_id value.
				map.put("area_id", "李明是逗B");
				return map;
			};
		};
		mQueue.add(MyaddressRequest);
	}

	/**
	 * First step of a save; message 3 posted on success runs both the profile post and the avatar
	 * upload, so nothing is saved when this fails.
	 */
	public void GetQiniuToken() {
		StringRequest QiniuTokenRequest = new StringRequest(Method.POST,
				MyConstant.QINNIU_TOKEN, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							up_token = response;
							JSONObject object = new JSONObject(up_token);
							// Replaces the raw response with the token string taken from it; on a
							// parse error no message is posted and the save stops silently.
							up_token = object.getString("up_token");
							handler.sendEmptyMessage(3);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						showToast("网络异常，请稍后再试");
					}
				}) {
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("zone_name", "ypykavatar");
				return map;
			};
		};
		mQueue.add(QiniuTokenRequest);

	}

	/**
	 * Posts the profile; the reply's "reason" text is shown by handler case 2, which then closes
	 * the screen.
	 */
	public void SendJson() {
		StringRequest SendJsonRequest = new StringRequest(Method.POST,
				MyConstant.MY_SETUSERINFOR, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							reason = response;
							JSONObject object_is = new JSONObject(reason);
							reason = object_is.getString("reason");
							handler.sendEmptyMessage(2);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						showToast("网络异常，请稍后再试");
					}
				}) {
			protected Map<String, String> getParams()
					throws com.android.volley.AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				// object must already hold the Gson output, which sendJson sets just before
				// calling here.
				map.put("param", object);
				map.put("address_detail", detail_address.getText().toString());
				map.put("address_id", address_id);
				map.put("address_info", edt_adress.getText().toString());
				// Three area level ids are always sent as empty strings; the area is carried
				// instead by address_id and the area JSON field.
				map.put("area_id_one", "");
				map.put("area_id_two", "");
				map.put("area_id_three", "");
				map.put("truename", edt_readname.getText().toString());
				map.put("mobile", MyConstant.PHONE);
				return map;
			};
		};
		mQueue.add(SendJsonRequest);
	}

	/**
	 * Request codes 1 and 20 come from doHandlerPhoto, while Crop's codes come from the Crop
	 * picker and the crop screen; every successful source goes through beginCrop.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case PIC_FROM_CAMERA:
			if (resultCode == RESULT_OK) {
				beginCrop(photoUri);
			}
			break;
		case PIC_FROM＿LOCALPHOTO:
			if (resultCode == RESULT_OK) {
				beginCrop(intent.getData());
			}
			break;

		}
		// This check runs after the switch, so the Crop library's request codes are handled here
		// rather than in the cases above.
		if (requestCode == Crop.REQUEST_PICK && resultCode == RESULT_OK) {
			beginCrop(intent.getData());
		} else if (requestCode == Crop.REQUEST_CROP) {
			handleCrop(resultCode, intent);
		}
	}

	/**
	 * Crops into a fixed cache file named "cropped", forcing a square result through
	 * Crop.asSquare.
	 */
	private void beginCrop(Uri source) {
		File file = new File(getCacheDir(), "cropped");
		// Removes a previous crop so the new result is not mixed with an older file at the same
		// path.
		if (file.exists()) {
			file.delete();
		}
		Uri outputUri = Uri.fromFile(new File(getCacheDir(), "cropped"));
		new Crop(source).output(outputUri).asSquare().start(this);
	}

	/**
	 * On success decodes the cropped file into headBitmap and previews it; a canceled crop changes
	 * nothing.
	 */
	private void handleCrop(int resultCode, Intent result) {
		if (resultCode == RESULT_OK) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddhhmmss");
			// The avatar key is a 14 digit timestamp plus ".jpg"; it is only generated here and in
			// setUserPhoto, otherwise img_name stays empty.
			img_name = sDateFormat.format(new java.util.Date()) + ".jpg";
			headBitmap = decodeUriAsBitmap(Crop.getOutput(result));
			img_userhead.setImageBitmap(headBitmap);
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Accepts a bitmap from outside; a null bitmap shows a toast and clears headBitmap, so no
	 * upload follows.
	 */
	@SuppressLint("SimpleDateFormat")
	public void setUserPhoto(Bitmap bitmap) {
		if (bitmap != null) {
			headBitmap = bitmap;
			img_userhead.setImageBitmap(headBitmap);
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyyMMddhhmmss");
			img_name = sDateFormat.format(new java.util.Date()) + ".jpg";
		} else {
			showToast("未获取到图片" + pictur_path);
			headBitmap = null;
		}
	}

	/**
	 * Builds a date dialog starting at 1990, month index 8, day 15; DatePicker months count from
	 * 0, so index 8 is September, matching str_birth.
	 */
	@SuppressLint("SimpleDateFormat")
	public void select_data() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_datatimepicker, null);
		DatePicker datePicker = (DatePicker) view.findViewById(R.id.dpPicker);
		final Calendar calendar = Calendar.getInstance();
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		datePicker.init(1990, 8, 15, new OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker arg0, int year, int monthOfYear,
					int dayOfMonth) {
				calendar.set(year, monthOfYear, dayOfMonth);
				// Month indices are passed straight to Calendar, which also counts from 0, so the
				// formatted month is correct.
				str_birth = format.format(calendar.getTime()).toString();
			}
		});
		Dialog mydialog = new AlertDialog.Builder(this).setView(view)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Canceling leaves the field unchanged, while OK copies the latest
						// str_birth and moves focus to the avatar so the field can refocus later.
						edt_birth.setText(str_birth);
						edt_birth.clearFocus();
						img_userhead.requestFocus();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				}).create(); 
		mydialog.show();
	}

	/**
	 * Builds the profile from the form, plus sex from the radio group and the area id chosen in
	 * the list, into JSON and posts it.
	 */
	public void sendJson() {
		Gson gson = new Gson();
		User_Data user_Data = new User_Data();
		user_Data.setArea(select_id);
		// Sends img_name as the avatar, which is empty unless a new picture was cropped or set.
		user_Data.setAvatar(img_name);
		user_Data.setBirth_date(edt_birth.getText().toString());
		user_Data.setJob(edt_job.getText().toString());
		user_Data.setNickname(edt_nickname.getText().toString());
		user_Data.setSex(sex);
		user_Data.setSignature(edt_signature.getText().toString());
		user_Data.setName(edt_readname.getText().toString());
		object = gson.toJson(user_Data);
		SendJson();
	}

	/**
	 * Uploads the avatar bytes under key img_name using up_token; the completion callback finishes
	 * the activity whatever the upload result.
	 */
	public void sendJpj() {
		UploadManager uploadManager = new UploadManager();
		// zoomImage is called with 100 by 100 before Bitmap2Bytes turns the bitmap into upload
		// bytes.
		uploadManager.put(Bitmap2Bytes(zoomImage(headBitmap, 100, 100)),
				img_name, up_token, new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						// The profile post also closes the screen on its reply, so whichever
						// finishes first ends the activity.
						finish();
					}
				}, new UploadOptions(null, null, false, new UpProgressHandler() {
					@Override
					public void progress(String arg0, double arg1) {
					}
				}, null));
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ln_back:
			finish();
			break;
		case R.id.send_json:
			showToast("正在提交");
			// Birth date, job, nickname, sex, signature, real name and detail address are
			// required; the area field and avatar are not.
			if (edt_birth.getText().toString().equals("")
					|| edt_job.getText().toString().equals("")
					|| edt_nickname.getText().toString().equals("")
					|| sex == ""
					|| edt_signature.getText().toString().equals("")
					|| edt_readname.getText().toString().equals("")
					|| detail_address.getText().toString().equals("")) {
				showToast("您还有信息没填写，要完善所有信息哦");
			} else
				GetQiniuToken();
			break;
		// Tapping the avatar opens the system gallery with crop extras, and the result returns
		// under PIC_FROM＿LOCALPHOTO.
		case R.id.img_userhead:
			doHandlerPhoto(PIC_FROM＿LOCALPHOTO);
			break;
		case R.id.select_photo:
			// The Crop library's own picker; its result comes back with Crop.REQUEST_PICK.
			Crop.pickImage(this);

			break;
		case R.id.take_picture:
			doHandlerPhoto(PIC_FROM_CAMERA);
			break;
		case R.id.edt_job:
			builder = new Dialog(this);
			View view1 = LayoutInflater.from(this).inflate(
					R.layout.dialog_listview, null);
			ListView listView = (ListView) view1.findViewById(R.id.lv_dialog);
			listView.setAdapter(new MyListAdapter());
			builder.setContentView(view1);
			builder.setTitle("请选择您的职业");
			builder.show();

			break;
		default:
			break;
		}
	}

	/**
	 * Builds a gallery pick intent for images, with crop extras aimed at photoUri.
	 */
	public Intent getCropImageIntent() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		setIntentParams(intent);
		return intent;
	}

	/**
	 * 拍照后裁剪
	 */
	private void cropImageUriByTakePhoto() {
		// Sends the taken photo to the system crop action; the result uses the gallery request
		// code and so is handled the same way.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		setIntentParams(intent);
		startActivityForResult(intent, PIC_FROM＿LOCALPHOTO);
	}

	/**
	 * 调用图片剪辑程序
	 */
	private void setIntentParams(Intent intent) {
		// Asks for a 1:1 crop scaled to 80 by 80 JPEG, written to photoUri rather than returned in
		// the intent since return-data is false.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 80);
		intent.putExtra("outputY", 80);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", photoUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	/**
	 * 根据类型打开相册或相机
	 */
	private void doHandlerPhoto(int type) {
		// Makes sure /upload/upload.jpeg exists on external storage; any failure, such as missing
		// storage permission, is only logged and no intent starts.
		try {
			File pictureFileDir = new File(
					Environment.getExternalStorageDirectory(), "/upload");
			if (!pictureFileDir.exists()) {
				pictureFileDir.mkdirs();
			}
			File picFile = new File(pictureFileDir, "upload.jpeg");
			if (!picFile.exists()) {
				picFile.createNewFile();
			}
			// Must be set before either intent is built, since both the crop extras and the camera
			// output read it.
			photoUri = Uri.fromFile(picFile);
			if (type == PIC_FROM＿LOCALPHOTO) {
				Intent intent = getCropImageIntent();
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
	 * 解析文件
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		// Returns null when the stream cannot be opened or read, or when BitmapFactory cannot
		// decode it; try-with-resources closes the stream.
		Bitmap bitmap = null;
		try (InputStream in = getContentResolver().openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Maps the radio buttons to the codes "1" and "2"; radioGroup.check in the handler also fires
	 * this, turning a loaded value such as "男" into "1".
	 */
	@Override
	public void onCheckedChanged(RadioGroup arg0, int checkid) {
		switch (checkid) {
		case R.id.rid_boy:
			sex = "1";
			break;
		case R.id.rid_girl:
			sex = "2";
			break;
		}
	}

	/**
	 * Lists jobArray; tapping a row copies that job into edt_job and closes the stored dialog.
	 */
	class MyListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return jobArray.size();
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
		public View getView(final int position, View convertview,
				ViewGroup arg2) {
			if (convertview == null) {
				convertview = LayoutInflater.from(EditMessageActivity.this)
						.inflate(R.layout.rlt_tv, null);
			}
			TextView tView = (TextView) convertview.findViewById(R.id.kouwei);
			tView.setText(jobArray.get(position));
			// The listener is replaced on each bind, so a reused row view always reports its
			// current position.
			convertview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					edt_job.setText(jobArray.get(position));
					builder.dismiss();
				}
			});
			return convertview;
		}

	}

	/**
	 * Same as MyListAdapter but for areas: shows area_name and also records area_id in select_id.
	 */
	class MyListAddressAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return address.size();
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
		public View getView(final int position, View convertview,
				ViewGroup arg2) {
			if (convertview == null) {
				convertview = LayoutInflater.from(EditMessageActivity.this)
						.inflate(R.layout.rlt_tv, null);
			}
			TextView tView = (TextView) convertview.findViewById(R.id.kouwei);
			tView.setText(address.get(position).get("area_name"));
			convertview.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					edt_adress.setText(address.get(position).get("area_name"));
					// This id becomes the area field of the posted JSON.
					select_id = address.get(position).get("area_id");
					builder.dismiss();
				}
			});
			return convertview;
		}

	}

	/**
	 * Built on the main thread, so its messages run on the UI thread: 0 fills the form, 2 shows
	 * the save reply, 3 starts the save, 10 closes after a load failure.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Marks the first load as done, hides the loading view, shows the form and copies the
			// loaded values into it.
			case 0:
				isfrist = true;
				rlt_looding.setVisibility(View.GONE);
				ln_tryead.setVisibility(View.VISIBLE);
				edt_birth.setText(birth_date);
				edt_adress.setText(member_address);
				edt_nickname.setText(nickname);
				// Any value other than "1" or "男", including an empty one, selects the girl
				// button.
				if (sex.equals("1") || sex.equals("男"))
					radioGroup.check(R.id.rid_boy);
				else
					radioGroup.check(R.id.rid_girl);
				edt_job.setText(job);
				edt_insert_date.setText(insert_date);
				edt_signature.setText(signature);
				edt_readname.setText(name);
				detail_address.setText(address_detail);
				imageLoader.displayImage(avatar, img_userhead, dspoptions);
				break;
			case 2:
				showToast(reason);
				finish();
				break;
			// Runs after the upload token arrives; the avatar upload is skipped when no new
			// picture was chosen.
			case 3:
				sendJson();
				if (headBitmap != null)
					sendJpj();
				break;
			// Reached from GetMyInfo's error paths; it closes the screen, since there is no data
			// to edit.
			case 10:
				if (dialog != null)
					dialog.dismiss();
				finish();
				break;
			default:
				break;
			}
		};
	};

}
