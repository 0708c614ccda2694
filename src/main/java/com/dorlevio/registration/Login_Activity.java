/*
 * Logs a user in with a phone and password and, on success, saves the returned tokens and opens
 * MainActivity. The login button checks that both fields are non-empty and starts MyThread.
 * MyThread posts the credentials, stores the raw reply and its fields, and sends handler message 0
 * (success), 1 (rejected) or 3 (network or parse error). The handler runs on the UI thread and
 * dismisses the progress dialog; on success it also writes the tokens to MyConstant and the login
 * SharedPreferences. Other links open the forgot-password and registration screens.
 */
package com.dorlevio.registration;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login_Activity extends BaseActivity {
    
	Button btn_login;
	LinearLayout ln_back;
	LinearLayout layout;
	EditText user,password;
	String g_user;
	TextView tv_forget,tv_change;
	String g_psw;
	/**
	 * Raw JSON reply from the login request; the success branch of handler parses it again to read
	 * the tokens.
	 */
	public String response;
	ProgressDialog dialog;
	public String is_success;
	public String reason;
	public String server_token;
	public String user_token;

	@SuppressLint("HandlerLeak")
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Codes come from MyThread: 0 success, 1 rejection showing the server reason, 3 any
			// exception.
			if (msg.what==0) {
				
				try {
					
					showToast("登录成功！");
					dialog.dismiss();
					
		   		  JSONObject json=new JSONObject(response);
		   		  
		   		  // Tokens go into MyConstant for use elsewhere in the running app. They also go
		   		  // into the private login preferences, together with the phone and password, so
		   		  // they survive a restart.
		   		  MyConstant.USER_TOKEN=json.get("user_token").toString();
		   		  MyConstant.SERVER_TOKEN=json.get("server_token").toString();
		   		  MyConstant.PHONE=g_user;
		   		  
		   		  SharedPreferences mySharedPreferences = getSharedPreferences( "login", Context.MODE_PRIVATE);
			   	  SharedPreferences.Editor editor = mySharedPreferences.edit();
			   	  editor.putString( "user_token", MyConstant.USER_TOKEN);
			   	  editor.putString( "server_token", MyConstant.SERVER_TOKEN);
			   	  editor.putString( "user", g_user);
			   	  editor.putString( "psw", g_psw);
			   	  // commit writes the preferences synchronously on the UI thread before
			   	  // MainActivity opens.
			   	  editor.commit();
		   		
			   	openActivity(MainActivity.class);
			   	
					// Finishing removes the login screen, so back from MainActivity does not
					// return here.
					finish();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
			
			if (msg.what==1){
				showToast(reason);
				dialog.dismiss();
			}
			if (msg.what==3){
				dialog.dismiss();
				showToast("网络不给力哦，请检测您的网络");
			}
		}
	};
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		layout=(LinearLayout)findViewById(R.id.ln_reg);
		btn_login=(Button)findViewById(R.id.btn_login);
		user=(EditText)findViewById(R.id.edit_userphone);
		password=(EditText)findViewById(R.id.edit_password);
		tv_forget=(TextView)findViewById(R.id.forget);
		ln_back=(LinearLayout)findViewById(R.id.ln_back);
		tv_change=(TextView)findViewById(R.id.tv_change);
		dialog=new ProgressDialog(this);
		dialog.setMessage("正在登录...");
		
		// The phone field hides the keyboard on IME_NULL, the action reported for an Enter key
		// press. Returning true marks every action as handled.
		user.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_NULL:{
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(user.getWindowToken(), 0);
					break;
				}
				default:
					break;
				}
				return true;
				}
		});
		// The password field hides the keyboard on the Done action; other actions are also
		// consumed and do nothing.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:{
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
					break;
				}
				default:
					break;
				}
				return true;
				}
		});
		
		ln_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv_forget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(ForGetPassWord_Activity.class);
				
			}
		});
				
		
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				 g_user=user.getText().toString();
				 g_psw=password.getText().toString();
				
				 // Empty input never reaches the network; whitespace-only text is not empty and is
				 // sent as is.
				 if(!g_user.equals("") && !g_psw.equals("")){
					 
					 new MyThread().start();
				     
				 }
				 else{
					 showToast("账号或密码不能为空！");
				 }
				   
			}
		});
		
		
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(Reg_Activity.class);
			}
		});
	}
	
	class MyThread extends Thread {

		@Override
		public void run() {
	    	  try {        	
	    		  List <NameValuePair> params= new ArrayList<NameValuePair>(); 
	          	  params.add(new BasicNameValuePair("user_name",g_user));
	          	  params.add(new BasicNameValuePair("user_psw", g_psw));
	          	  
	          	 response = helper.HttpPost(MyConstant.USER_LOGIN, params);
    	         JSONObject json=new JSONObject(response);
    	         
    	         // All four keys must be present. A missing one, even in a rejection reply, throws
    	         // JSONException and is reported as message 3.
    	         is_success=json.getString("is_success");
    	         reason=json.getString("reason");
    	         server_token=json.getString("server_token");
    	         user_token=json.getString("user_token");  
    	         
    	         // Only is_success equal to 0 is a rejection; any other value is taken as a
    	         // successful login.
    	         if (is_success.equals("0")) {
    					handler.sendEmptyMessage(1);	
    				} else {
    					handler.sendEmptyMessage(0);
    				}
    	         
    	         
    		} catch (ClientProtocolException e) {
				// Every exception path sends message 3, so the dialog is dismissed and the network
				// toast shown.
				handler.sendEmptyMessage(3);
				e.printStackTrace();				
			} catch (IOException e) {
				handler.sendEmptyMessage(3);
				e.printStackTrace();				
			}catch (JSONException e) {
				handler.sendEmptyMessage(3);
				e.printStackTrace();
			
			} 
	    	  super.run();
		}
		
	}

}
