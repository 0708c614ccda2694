/*
 * Lets a user request a password-reset SMS code for an 11-digit phone, then forwards the code to
 * SetNewPassWord_Activity. The get-code button starts a 60-second countdown on the button text
 * through mRunnable and handler, while GetMessage posts the number with Volley. The reply fills
 * is_success, reason, smsid and member_id, and handler shows the reason and cancels the countdown
 * on failure. The send button later passes smsid, member_id and the typed code on in a bundle.
 */
package com.dorlevio.registration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

public class ForGetPassWord_Activity extends BaseActivity implements
		View.OnClickListener {
	private EditText edt_phone;
	private EditText edit_code;
	private LinearLayout ln_back;
	private Button btn_getmsg;
	private Button btn_send;
	private String phone, code;
	private RequestQueue mQueue;
	/**
	 * Seconds left on the resend countdown; 60 means no countdown is running, which is what lets a
	 * new code request start.
	 */
	int recLen = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setFullNoTittle(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgetpassword);
		mQueue = Volley.newRequestQueue(this);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		edt_phone = (EditText) findViewById(R.id.edit_phone);
		btn_getmsg = (Button) findViewById(R.id.btn_getmsg);
		edit_code = (EditText) findViewById(R.id.code);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		btn_getmsg.setOnClickListener(this);
		ln_back.setOnClickListener(this);
	}

	private Runnable mRunnable = new Runnable() {
		public void run() {

			// Each tick decrements before drawing. The first, immediate run shows 59, and later
			// runs come one second apart. When the value reaches 0 it is reset to 60 and the
			// button text is restored.
			recLen--;
			btn_getmsg.setText(recLen + "s秒后重发");

			if (recLen == 0) {
				recLen = 60;
				btn_getmsg.setText("获取验证码");
				handler.removeCallbacks(mRunnable);

			} else {
				handler.postDelayed(mRunnable, 1000);
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ln_back:
			finish();
			break;
		case R.id.btn_getmsg:
			phone = edt_phone.getText().toString();
			if (phone.length() != 11) {
				showToast("请输入正确的手机号码");
			} else {
				// Taps during a countdown are ignored, because recLen stays below 60 until the
				// countdown ends.
				if (recLen == 60) {
					handler.post(mRunnable);
					GetMessage();
				}
			}
			break;
		case R.id.btn_send:
			phone = edt_phone.getText().toString();
			code = edit_code.getText().toString();
			if (phone.length() != 11 || code.length() != 6) {
				showToast("请正确输入11位的手机号码和6位的验证码！");
			} else {
				Bundle bundle = new Bundle();
				// smsid and member_id hold the values from the last GetMessage reply, or their
				// empty initial strings if no reply arrived.
				bundle.putString("smsid", smsid);
				bundle.putString("member_id", member_id);
				bundle.putString("code", edit_code.getText().toString());
				openActivity(SetNewPassWord_Activity.class, bundle);
			}
			break;
		default:
			break;
		}
	}

	String str = "";
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			showToast(reason);
			// A failed request (is_success 0) stops the countdown at once so the user can ask
			// again.
			if (is_success.equals("0")) {
				recLen = 60;
				btn_getmsg.setText("获取验证码");
				handler.removeCallbacks(mRunnable);
			}
		}

	};

	String is_success = "";
	String reason = "";
	String smsid = "";
	String member_id = "";

	public void GetMessage() {
		StringRequest FindPasswordRequest = new StringRequest(Request.Method.POST,
				MyConstant.FIND_PASSWORD, new Response.Listener<String>() {

					@Override
					public void onResponse(String s) {

						// Volley delivers this callback on the main thread. A reply missing any of
						// the four keys throws, no message is sent, and the countdown keeps
						// running.
						try {
							str = s;
							JSONObject jobj = new JSONObject(str);
							is_success = jobj.getString("is_success");
							reason = jobj.getString("reason");
							smsid = jobj.getString("smsid");
							member_id = jobj.getString("member_id");
							handler.sendEmptyMessage(0);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {

					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// getParams supplies the form body of the POST, here just the mobile number.
				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", phone);
				return map;
			}
		};
		mQueue.add(FindPasswordRequest);
	}

}
