/*
 * Asks the server to send a registration SMS to the entered number and, on success, moves on to
 * Reg_Activity. Tapping next copies the phone text into myphone and starts GetConFirmThread. That
 * thread posts the number, parses the reply into shared fields and sends message 0 or 1 to handler
 * on the UI thread. The handler reads those fields, so the thread writes them before sending the
 * message. Back finishes the activity.
 */
package com.dorlevio.registration;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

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

public class ConFirm_Activity extends BaseActivity {
	private Button btn_next;
	private EditText editText;
	private LinearLayout ln_back;
	String string;
	private String smsid;
	private String myphone;
	private String reason;
	private String is_success;

	 
	 @SuppressLint("HandlerLeak")
		Handler handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// On success the SMS id and phone go to Reg_Activity in the bundle and are also
				// kept in MyConstant.PHONE. This screen is then finished, so back skips it.
				case 0:
					showToast(reason);
					Bundle bundle = new Bundle();
					bundle.putString("smsid", smsid);
					bundle.putString("mobile", myphone);
					MyConstant.PHONE=myphone;
					openActivity(Reg_Activity.class, bundle);
					finish();
					break;
				case 1:
					showToast(reason);
					break;
				default:
					break;
				}
			}
		};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_confirm);
		editText=(EditText)findViewById(R.id.edt_getphhone);
		btn_next=(Button)findViewById(R.id.btn_next);
		ln_back=(LinearLayout)findViewById(R.id.ln_back);
		ln_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				myphone=editText.getText().toString();
				new GetConFirmThread().start();
			}
		});
	}

	class GetConFirmThread extends Thread
	{
		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			
			super.run();
			
			ArrayList< NameValuePair> pairs =new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("mobile", myphone));
			
			try {
				string=helper.HttpPost(MyConstant.REG_SMS, pairs);
				JSONObject json=new JSONObject(string);
				
				// The reply nests its fields inside a result object. A missing result, or a
				// missing one of the three keys, throws JSONException, and the request ends with
				// no message sent.
				JSONObject jresult=json.getJSONObject("result");
				is_success = jresult.getString("is_success");
				reason = jresult.getString("reason");
				smsid = jresult.getString("smsid");
				
				// Only the exact string 1 counts as success; any other value, such as 0, shows the
				// server reason through message 1.
				if (is_success.equals("1")) {
					handler.sendEmptyMessage(0);
				}
				else {
					handler.sendEmptyMessage(1);
				}
				
			} catch (ClientProtocolException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	
		}	
	}
}
