/*
 * Stand-in for the Alipay SDK's pay call, com.alipay.sdk.app.PayTask (billing service, not rebuilt).
 * There is no Alipay client or billing service here, so every pay answers unpaid, in the result
 * string format of the real call: resultStatus={..};memo={..};result={..}.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	/**
	 * Pays orderInfo. Called on a worker thread; blocks until the payment ends. Here it always ends
	 * unpaid.
	 */
	public String pay(String orderInfo, boolean isShowPayLoading) {
		return "resultStatus={6001};memo={未安装支付客户端，未支付};result={}";
	}
}
