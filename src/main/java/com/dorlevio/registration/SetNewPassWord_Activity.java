/*
 * Last step of a password reset. It takes smsid, member_id and code from the launching Intent's
 * extras, reads a new password entered twice, and posts all four to MyConstant.CHANGE_PASSWORD
 * through a Volley queue. The success listener parses the JSON reply into is_success and reason
 * and then signals handler. The handler shows the reason and, on success, opens Login_Activity.
 */
package com.dorlevio.registration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SetNewPassWord_Activity extends BaseActivity implements OnClickListener{
	//控件
	EditText edit_password,edit_surepassword;
	Button btn_send;
	LinearLayout ln_back;
	//变量
	String smsid="";
	String member_id="";
	String password="";
	String surepasswor="";
	String is_success;
	String reason;
	String responsetext;
	String code="";
	private RequestQueue mQueue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setFullNoTittle(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setnewpassword);
		// Each activity instance gets its own request queue, and only ChangeWorl uses it.
		mQueue = Volley.newRequestQueue(this);
		// getExtras() must return a bundle, so the launching Intent has to carry extras. The three
		// values are passed on to the server as they are.
		Bundle bundle = getIntent().getExtras();
		smsid = bundle.getString("smsid");
		member_id=bundle.getString("member_id");
		code=bundle.getString("code");
		//控件加载
		edit_password=(EditText)findViewById(R.id.edit_password);
		edit_surepassword=(EditText)findViewById(R.id.edit_surepassword);
		btn_send=(Button)findViewById(R.id.btn_send);
		ln_back=(LinearLayout)findViewById(R.id.ln_back);
		//返回监听
		ln_back.setOnClickListener(this);
		btn_send.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		   case R.id.ln_back:
			   finish();
			   break;
		   case R.id.btn_send:
			   password=edit_password.getText().toString();
			   surepasswor=edit_surepassword.getText().toString();
			   // The empty check decides the message. An empty password gets the empty-password
			   // toast even when the two fields also differ.
			   if(!password.equals(surepasswor)||password.equals("")){
				   if(password.equals("")){
					   showToast("密码不可以为空");
				   }else{
					   showToast("您两次输入的密码不一致！");
				   }
				   
			   }else{
				   ChangeWorl();
			   }
		}
	}
	/**
	 * msg.what is ignored. The handler relies on is_success and reason, which were set in
	 * onResponse just before the message was sent.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			showToast(reason);
			// Only "1" leads to the login screen. Any other value leaves the user here to try
			// again.
			if(is_success.equals("1")){
				openActivity(Login_Activity.class);
				finish();
			}
		}
	};
	public void ChangeWorl(){
		StringRequest ChangePasswordRequest = new StringRequest(Request.Method.POST,MyConstant.CHANGE_PASSWORD ,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							responsetext=response;
							JSONObject jsonObject = new JSONObject(responsetext);
							is_success=jsonObject.getString("is_success");
							reason=jsonObject.getString("reason");
							// The message is sent only after both keys parse. A malformed reply is
							// just printed and shows nothing.
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("网络异常，请稍后再试");
			     	}
			   }){
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>(); 
					map.put("psw", password);
					map.put("code", code);
					map.put("smsid",smsid);
					map.put("member_id", member_id);
		      		return map;
				}
		};
		mQueue.add(ChangePasswordRequest); 
	}
		
}
