/*
 * Registration screen that takes a phone number and a password typed twice, checks them on the
 * device, and then sends them to the server on a background RegThread. The click listener fills
 * the shared fields mobile, first and second before it starts the thread. The thread fills regmsg,
 * reason, is_success and the MyConstant tokens before it posts a message code to handler. The
 * handler then acts on the main thread: it shows toasts, and on success it saves the login data
 * and opens RegEditMessageActivity.
 */
package com.dorlevio.registration;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Reg_Activity extends BaseActivity {
	//控件
	Button btn_reg;
	/**
	 * edit_confirm holds the phone number: its text becomes mobile and is saved under the key
	 * "user".
	 */
	EditText edit_confirm,edit_first,edit_second;
	LinearLayout ln_back;
	//变量
	String mobile,first,second,user_token,server_token,regmsg,reason,is_success;
	/**
	 * The Handler is created with the activity, so handleMessage runs on the main thread where
	 * toasts and activity launches are allowed. The codes are 0 for refused, 1 for success, 10 for
	 * a network failure and 11 for the raw reply text.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
				switch(msg.what){
				case 0:
					showToast(reason);
					break;
				case 1:
					showToast(reason);
					MyConstant.PHONE=mobile;
					//储存token
					SharedPreferences mySharedPreferences= getSharedPreferences("login",Activity.MODE_PRIVATE);
					Editor editor = mySharedPreferences.edit();  
					editor.putString("user_token",MyConstant.USER_TOKEN);
					editor.putString("server_token",MyConstant.SERVER_TOKEN);
					editor.putString("user",edit_confirm.getText().toString());
					editor.putString("psw",edit_first.getText().toString());
					editor.commit();
					//跳转到完善信息的页面
					openActivity(RegEditMessageActivity.class);
					// Finishing removes the registration screen, so Back from the next page does
					// not return here.
					finish();
					break;
				case 10:
					showToast("提交异常，请检测网络！");
					break;
				case 11:
					// RegThread sends code 11 as soon as any reply arrives, before parsing, so the
					// raw reply is always shown before the code 0 or 1 toast.
					showToast(regmsg);
					break;
				}
					
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_reg);
		//控件加载
		edit_confirm=(EditText)findViewById(R.id.edit_confirm);
		edit_first=(EditText)findViewById(R.id.first_password);
		edit_second=(EditText)findViewById(R.id.second_password);
		btn_reg=(Button)findViewById(R.id.btn_reg);
		ln_back=(LinearLayout)findViewById(R.id.ln_back);
		
		// Returning true marks every editor action as handled, so the keyboard's Next only hides
		// the keyboard and does not move focus.
		edit_confirm.setOnEditorActionListener(new OnEditorActionListener() {
            @SuppressLint("SimpleDateFormat")
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) { 
                case EditorInfo.IME_ACTION_NEXT: 
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
                	imm.hideSoftInputFromWindow(edit_confirm.getWindowToken(), 0);
                    break; 
                default: 
                    break; 
                } 
                return true; 
            }

        });
		edit_first.setOnEditorActionListener(new OnEditorActionListener() {
            @SuppressLint("SimpleDateFormat")
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) { 
                case EditorInfo.IME_ACTION_NEXT: 
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
                	imm.hideSoftInputFromWindow(edit_first.getWindowToken(), 0);
                    break; 
                default: 
                    break; 
                } 
                return true; 
            }
        });
		edit_second.setOnEditorActionListener(new OnEditorActionListener() {
            @SuppressLint("SimpleDateFormat")
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) { 
                case EditorInfo.IME_ACTION_DONE: 
                	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);    
                	imm.hideSoftInputFromWindow(edit_second.getWindowToken(), 0);
                    break; 
                default: 
                    break; 
                } 
                return true; 
            }
        });
		//控件的事件监听
		//返回监听
		ln_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//用户注册
		btn_reg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mobile=edit_confirm.getText().toString();
				first=edit_first.getText().toString();
				second=edit_second.getText().toString();
				//判断的是手机号码，密码输入次数
				if(mobile.length()!=11){//判断手机号
					showToast("您输入的手机号码有误！");
				}else if(first.equals("") || !first.equals(second)){//判断密码
					showToast("你的密码不一致，请认真检查");
				}else{//执行注册的线程
					// Each valid tap starts a new thread, and nothing stops a second tap from
					// starting another request.
					new RegThread().start();
				}
			}
		});
	}
	//继承Thread 注册用户
	class RegThread extends Thread{
		@Override
		public void run() {
			super.run();
			//提交信息
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobile",mobile)); 
			params.add(new BasicNameValuePair("psw",first)); 
			try {
				// The reply text is kept in regmsg so the handler can show it with code 11.
				regmsg=helper.HttpPost(MyConstant.NEW_USER_REG, params);
				handler.sendEmptyMessage(11);
				JSONObject jsonObject = new JSONObject(regmsg);
				is_success=jsonObject.getString("is_success");
				reason=jsonObject.getString("reason");
				// getString throws a JSONException if any of the four keys is missing, and then
				// neither code 0 nor code 1 is sent.
				MyConstant.USER_TOKEN=jsonObject.getString("user_token");
				MyConstant.SERVER_TOKEN=jsonObject.getString("server_token");
				// Only the exact string "1" counts as success.
				if(is_success.equals("1")){//注册成功
					handler.sendEmptyMessage(1);
				}else{//注册失败
					handler.sendEmptyMessage(0);
				}
			} catch (ClientProtocolException e) {
				handler.sendEmptyMessage(10);
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendEmptyMessage(10);
				e.printStackTrace();
			} catch (JSONException e) {
				// A reply that does not parse is only printed, so the user sees just the code 11
				// toast.
				e.printStackTrace();
			}
		}
	}
	
	
}
