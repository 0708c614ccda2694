/*
 * Shows an order passed in the Intent extras and pays it through the Alipay SDK. onCreate reads
 * five strings. pay() checks the order number and amount, builds the order string with
 * getOrderInfo, and runs the blocking PayTask.pay on a new thread. The raw result string comes
 * back through handler on the main thread, where getValue extracts resultStatus and memo and the
 * button text and enabled state are updated. The button is disabled while a payment runs and is
 * re-enabled only on the failure branch.
 */
package com.dorlevio.alipay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.youpinyouke.R;

/**
 * 支付宝支付：显示特卖详情或购物车传来的订单（pay_name、payment_des、payment_num、ali_order_num、
 * notify_url），点击支付后在子线程里调用支付宝支付，结果通过 Handler 回到主线程显示。
 */
public class PayDemoActivity extends BaseActivity {

	/** Handler 消息：支付结果 */
	private static final int SDK_PAY_FLAG = 1;

	private TextView tv_subject, tv_subject_des, tv_price;
	private Button btn_pay;

	String pay_name, payment_des, payment_num, ali_order_num, notify_url;

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there and may touch views; msg.obj carries the SDK result string.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG:
				String result = (String) msg.obj;
				String resultStatus = getValue(result, "resultStatus");
				String memo = getValue(result, "memo");
				// getValue returns an empty string for a missing key or a null result, so these
				// equals calls never see null.
				if (resultStatus.equals("9000")) {
					// 支付成功
					showResult("支付成功", "支付成功");
					btn_pay.setEnabled(false);
				} else if (resultStatus.equals("8000")) {
					// 结果以服务端异步通知为准
					showResult("支付结果确认中", "支付结果确认中");
					btn_pay.setEnabled(false);
				} else {
					// 用户取消、没有客户端、网络错误等都算支付失败
					showResult(memo.equals("") ? "支付失败" : "支付失败：" + memo, "支付失败，重新支付");
					btn_pay.setEnabled(true);
				}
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
		setContentView(R.layout.pay_main);
		tv_subject = (TextView) findViewById(R.id.product_subject);
		tv_subject_des = (TextView) findViewById(R.id.product_subject_des);
		tv_price = (TextView) findViewById(R.id.product_price);
		btn_pay = (Button) findViewById(R.id.pay);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = new Bundle();
		}
		// getString with a default yields an empty string for a missing or null extra, so pay()
		// and getOrderInfo never handle null.
		pay_name = bundle.getString("pay_name", "");
		payment_des = bundle.getString("payment_des", "");
		payment_num = bundle.getString("payment_num", "");
		ali_order_num = bundle.getString("ali_order_num", "");
		notify_url = bundle.getString("notify_url", "");

		tv_subject.setText(pay_name);
		tv_subject_des.setText(payment_des);
		tv_price.setText("￥" + payment_num);

		btn_pay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	/** 调用支付宝支付；支付会阻塞，所以放在子线程里 */
	public void pay() {
		// An order without a number or an amount is refused before the button is disabled, so the
		// user can still tap again.
		if (ali_order_num.equals("") || payment_num.equals("")) {
			showToast("订单信息有误，无法支付");
			return;
		}
		final String payInfo = getOrderInfo(pay_name, payment_des, payment_num);
		// The button is disabled before the thread starts so a second tap cannot launch a second
		// payment.
		btn_pay.setEnabled(false);
		btn_pay.setText("正在支付...");
		new Thread() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PayDemoActivity.this);
				// pay blocks until the payment flow returns, which is why it runs off the main
				// thread.
				String result = alipay.pay(payInfo, true);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				// The result is posted to handler so views are changed only on the main thread.
				handler.sendMessage(msg);
			}
		}.start();
	}

	/** 订单信息：订单号、商品名称和描述、金额、服务器异步通知地址 */
	public String getOrderInfo(String subject, String body, String price) {
		// Each value is wrapped in double quotes and the pairs are joined with &; for example,
		// order A1 and price 9.9 give out_trade_no="A1"&subject="..."&body="..."&total_fee="9.9"
		// followed by the fixed fields.
		String orderInfo = "out_trade_no=" + "\"" + ali_order_num + "\"";
		orderInfo += "&subject=" + "\"" + subject + "\"";
		orderInfo += "&body=" + "\"" + body + "\"";
		orderInfo += "&total_fee=" + "\"" + price + "\"";
		orderInfo += "&notify_url=" + "\"" + notify_url + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		// 未付款交易的超时时间
		orderInfo += "&it_b_pay=\"30m\"";
		return orderInfo;
	}

	/** 从 resultStatus={..};memo={..};result={..} 里取出一项 */
	static String getValue(String result, String key) {
		if (result == null) {
			return "";
		}
		// Example: for resultStatus={9000};memo={};result={} and key memo, start lands just after
		// memo={ and end at the next };, so the value is empty.
		String prefix = key + "={";
		int start = result.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		int end = result.indexOf("};", start);
		if (end < 0) {
			// The last item has no trailing semicolon, so its closing brace ends it.
			end = result.lastIndexOf("}");
		}
		// This happens when no closing brace follows the key, and an empty string is returned.
		if (end < start) {
			return "";
		}
		return result.substring(start, end);
	}

	private void showResult(String toast, String onScreen) {
		Toast.makeText(PayDemoActivity.this, toast, Toast.LENGTH_SHORT).show();
		btn_pay.setText(onScreen);
	}
}
