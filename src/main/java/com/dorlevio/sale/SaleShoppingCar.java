/*
 * Shows the signed-in user's shopping cart, lets them tick rows, change quantities and delete
 * items, and starts an Alipay checkout for the ticked rows. GetMessage loads the cart into
 * car_listdata and url_list, and message 0 resets the selection and builds MyAdapter. Row and
 * select-all checkboxes, the plus and minus buttons, and deletes all write into the shared lists
 * and then post a handler message that recomputes the totals and redraws the list. Paying
 * serializes the ticked rows in GetAlipay, posts them in AlipayData, and opens PayDemoActivity
 * with the returned order data.
 */
package com.dorlevio.sale;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.dorlevio.alipay.PayDemoActivity;
import com.dorlevio.tool.BaseActivity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleShoppingCar extends BaseActivity {

	private LinearLayout ln_back;

	private ListView car_list;
	/**
	 * One map per cart row, holding goods_name, goods_zhekou, goods_price (the line total, not the
	 * unit price), goods_num, goods_id and cart_id; it is indexed in step with url_list and
	 * chose_list.
	 */
	private List<HashMap<String, String>> car_listdata;
	/**
	 * For example 12.5 gives "12.5", 12 gives "12.0" and 0.5 gives ".5", which is why zero totals
	 * are written as "￥0" by hand rather than formatted.
	 */
	private DecimalFormat df = new DecimalFormat("#.0#");
	private Button btn_givemoney;
	private TextView tv_allpay, tv_save_pay, tv_oldprice;
	private CheckBox chose_all;

	private RequestQueue mQueue;

	private String result;
	/**
	 * Set by the delete response: the server's reason text, which is toasted, and its is_success
	 * flag.
	 */
	String deleString, is_success;

	/**
	 * The row whose delete button was pressed last, read back when the delete result arrives.
	 */
	private int dele_position;

	/**
	 * Sums over the ticked rows, rebuilt from scratch by math_pay on every refresh.
	 */
	private float all_pay, save_pay;

	private HttpClientHelper helper;
	/**
	 * Parallel to car_listdata, with "1" for a ticked row and "0" otherwise; rows are updated by
	 * remove then add at the same index so the length never changes.
	 */
	private List<String> chose_list;

	private int size;

	private ArrayList<HashMap<String, String>> address_list;
	/**
	 * Image URLs, filled in the same loop as car_listdata so getCount can use its size.
	 */
	private List<String> url_list;

	private ProgressDialog progressDialog;

	/**
	 * Fields parsed from the payment response, plus cart_id, the comma-joined cart ids of the rows
	 * being paid for, which GetAlipay builds and message 100 passes on.
	 */
	String alipay_str, param, ali_is_success, ali_reason, ali_order_num,
			ali_body, ali_notify_url, ali_order_name, ali_order_price,cart_id="";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullNoTittle(this);
		setContentView(R.layout.activity_shoppingcar);
		mQueue = Volley.newRequestQueue(SaleShoppingCar.this);
		address_list = new ArrayList<>();
		initLoader();
		init();
		helper = new HttpClientHelper();
		car_listdata = new ArrayList<>();
		chose_list = new ArrayList<>();
		url_list = new ArrayList<>();
		progressDialog = new ProgressDialog(SaleShoppingCar.this);
		progressDialog.setMessage("正在跳转支付页面..");

		// The cart is fetched only here, and again after a successful delete; returning to the
		// screen does not reload it.
		GetMessage();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the queue so that queued requests are not sent after the screen has closed.
		mQueue.stop();
	}

	public void init() {
		btn_givemoney = (Button) findViewById(R.id.give_money);
		chose_all = (CheckBox) findViewById(R.id.choose_all_goods);
		tv_allpay = (TextView) findViewById(R.id.all_pay);
		tv_save_pay = (TextView) findViewById(R.id.save_pay);
		car_list = (ListView) findViewById(R.id.car_list);
		ln_back = (LinearLayout) findViewById(R.id.ln_back);
		btn_givemoney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// all_pay is zero whenever nothing is ticked, so this blocks a checkout with an
				// empty selection.
				if (all_pay == 0) {
					showToast("请选择商品再付款哦");
				} else {
					progressDialog.show();
					// param must be built before AlipayData runs, because the request's getParams
					// reads it.
					param = GetAlipay();
					AlipayData();
				}
			}
		});
		chose_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Rewrites every entry of chose_list and posts message 33 once per row; each
				// message recomputes the totals and redraws the list.
				if (arg1) {
					for (int i = 0; i < chose_list.size(); i++) {
						chose_list.remove(i);
						chose_list.add(i, "1");
						handler.sendEmptyMessage(33);
					}
				} else {
					for (int i = 0; i < chose_list.size(); i++) {
						chose_list.remove(i);
						chose_list.add(i, "0");
						adapter.notifyDataSetChanged();
						handler.sendEmptyMessage(33);
					}
				}
			}
		});
		ln_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Asks the server to remove one cart row, identified by its cart_id, and reports the outcome
	 * through message 10. A failed request changes nothing on screen.
	 */
	public void Dele_car(final String carid) {
		StringRequest Dele_carRequest = new StringRequest(Request.Method.POST,
				MyConstant.DELE_CAR, new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
							deleString = arg0;
							JSONObject object = new JSONObject(deleString);
							deleString = object.getString("reason");
							is_success = object.getString("is_success");
							handler.sendEmptyMessage(10);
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
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("sy", "1");
				map.put("cart_id", carid);

				return map;
			}
		};
		mQueue.add(Dele_carRequest);
	}

	// 获取支付宝支付数据
	public void AlipayData() {
		// Sends the param JSON to the payment endpoint and turns the reply into message 100 with
		// the order fields, or message 101 with text to toast. The progress dialog shown by the
		// pay button is dismissed in both cases.
		StringRequest AlipayDataRequest = new StringRequest(Request.Method.POST,
				MyConstant.ALIPAY_DATA, new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						try {
							alipay_str = arg0;
							JSONObject object = new JSONObject(alipay_str);
							ali_is_success = object.getString("is_success");
							ali_reason = object.getString("reason");
							JSONObject alipay = object
									.getJSONObject("payment_data");
							ali_order_num = alipay.getString("order_num");
							ali_body = alipay.getString("body");
							ali_notify_url = alipay.getString("notify_url");
							ali_order_name = alipay.getString("order_name");
							ali_order_price = alipay.getString("order_price");
							// All five payment_data fields must parse before message 100 is sent;
							// a reply without payment_data falls into the catch below.
							handler.sendEmptyMessage(100);
						} catch (JSONException e) {
							// 失败的回复带 is_success "0" 和 reason，没有 payment_data
							handler.obtainMessage(101, "0".equals(ali_is_success) ? ali_reason : "网络异常，请稍后再试").sendToTarget();
							// When the server answered is_success "0" its own reason is shown; any
							// other parse failure gets the generic network message.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// Network failures also post 101 so the progress dialog is closed.
						handler.obtainMessage(101, "网络异常，请稍后再试").sendToTarget();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				map.put("param", param);
				return map;
			}
		};
		mQueue.add(AlipayDataRequest);

	}

	// 支付宝 获取支付所需数据 param
	public String GetAlipay() {
		// Collects goods_id and goods_num for each ticked row and joins their cart ids, so rows 5
		// and 9 give cart_id "5,9".
		ArrayList<HashMap<String, String>> goods_list = new ArrayList<>();
		// Cleared first so that a second checkout does not append to the previous ids.
		cart_id = "";
		for (int i = 0; i < car_listdata.size(); i++) {
			if (chose_list.get(i).equals("1")) {
				HashMap<String, String> hashMap = new HashMap<>();
				hashMap.put("goods_id", car_listdata.get(i).get("goods_id"));
				hashMap.put("goods_num", car_listdata.get(i).get("goods_num"));
				if(cart_id.equals("")){
					cart_id+=car_listdata.get(i).get("cart_id");
				}else{
					cart_id+=","+car_listdata.get(i).get("cart_id");
				}
				goods_list.add(hashMap);
			}
		}
		Gson gson = new Gson();
		Alipay_Data alipay_Data = new Alipay_Data();
		alipay_Data.setGoods_id(goods_list);
		// Uses the current all_pay, for example 99.5 becomes "99.50".
		alipay_Data.setOrder_price(String.format("%.2f", all_pay));
		alipay_Data.setPayment_code("alipay");
		return gson.toJson(alipay_Data);
	}

	// 得到购物车数据
	public void GetMessage() {
		// Fetches the cart and rebuilds car_listdata and url_list from the result array, then
		// posts message 0. A missing field in any item stops parsing with no message posted, so
		// the old list stays on screen.
		StringRequest GetMessageRequest = new StringRequest(Request.Method.POST,
				MyConstant.MYCART, new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						try {
							result = arg0;

							// Both lists are cleared before the loop so a reload replaces rows
							// instead of appending to them.
							car_listdata.clear();
							url_list.clear();
							JSONObject object = new JSONObject(result);
							JSONArray jsonArray = object.getJSONArray("result");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("goods_name",
										jsonObject.getString("goods_name"));
								map.put("goods_zhekou",
										jsonObject.getString("goods_zhekou"));
								map.put("goods_price",
										jsonObject.getString("goods_price"));
								map.put("goods_num",
										jsonObject.getString("goods_num"));
								map.put("goods_id",
										jsonObject.getString("goods_id"));
								map.put("cart_id",
										jsonObject.getString("cart_id")); // 购物车id,用来做删除操作的
								url_list.add(jsonObject
										.getString("goods_image"));
								car_listdata.add(map);
							}
							// Message 0 rebuilds chose_list to the new row count before the
							// adapter reads it.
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
				Map<String, String> map = new HashMap<String, String>();
				map.put("server_token", MyConstant.SERVER_TOKEN);
				map.put("user_token", MyConstant.USER_TOKEN);
				map.put("sy", "1");
				map.put("lr", "1");
				return map;
			}
		};
		mQueue.add(GetMessageRequest);
	}

	/**
	 * Adds up the ticked rows' line totals and the amount saved against their undiscounted price.
	 * goods_zhekou is in tenths, so price 80 with zhekou 8 gives 80 / 0.8 - 80 = 20 saved; a
	 * zhekou of 0 counts as no discount.
	 */
	public void math_pay() {
		all_pay = 0;
		save_pay = 0;
		for (int i = 0; i < car_listdata.size(); i++) {
			if (chose_list.get(i).equals("1")) {
				all_pay += Float.valueOf(car_listdata.get(i).get("goods_price"));
				if (Float.valueOf(car_listdata.get(i).get("goods_zhekou")) != 0) {
					save_pay += (Float.valueOf(car_listdata.get(i).get(
							"goods_price")) / (Float.valueOf(car_listdata.get(
							i).get("goods_zhekou")) / 10))
							- Float.valueOf(car_listdata.get(i).get(
									"goods_price"));
				}
			}
		}
	}

	private MyAdapter adapter;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reload leaves all rows unticked, so the totals here start at zero.
			if (msg.what == 0) {
				// 用来存储商品复选框的状态（是否被选中）
				chose_list.clear();
				for (int i = 0; i < car_listdata.size(); i++)
					chose_list.add("0");
				math_pay();
				if (all_pay == 0) {
					tv_allpay.setText("总金额：￥0");
				} else {
					tv_allpay.setText("总金额：￥" + df.format(all_pay));
				}
				if (save_pay == 0) {
					tv_save_pay.setText("为您节约：￥0");
				} else {
					tv_save_pay.setText("为您节约：￥" + df.format(save_pay));
				}
				adapter = new MyAdapter();
				car_list.setAdapter(adapter);
			}
			if (msg.what == 10) {
				showToast(deleString);
				if (is_success.equals("1")) {
					// Keeps chose_list the same length as the cart until GetMessage replaces both.
					chose_list.remove(dele_position);
					GetMessage();
				}
			}
			// Reads chose_list and car_listdata as they are now, so callers must update them
			// before posting 33.
			if (msg.what == 33) {
				math_pay();
				if (all_pay == 0) {
					tv_allpay.setText("总金额：￥0");
				} else {
					tv_allpay.setText("总金额：￥" + df.format(all_pay));
				}
				if (save_pay == 0) {
					tv_save_pay.setText("为您节约：￥0");
				} else {
					tv_save_pay.setText("为您节约：￥" + df.format(save_pay));
				}
				adapter.notifyDataSetChanged();
			}
			if (msg.what == 100) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Bundle bundle = new Bundle();
				bundle.putString("pay_name", ali_order_name);
				bundle.putString("payment_des", ali_body);
				bundle.putString("payment_num", ali_order_price);
				bundle.putString("ali_order_num", ali_order_num);
				bundle.putString("cart_id", cart_id);
				bundle.putString("notify_url", ali_notify_url);
				// cart_id goes along with the order so the payment screen receives which cart rows
				// were paid for.
				openActivity(PayDemoActivity.class, bundle);
			}
			if (msg.what == 101) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				showToast((String) msg.obj);
			}
		}
	};

	/**
	 * Builds one row per cart item, inflating a new view on every call, and wires each row's
	 * controls back into the shared lists.
	 */
	class MyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return url_list.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view = LayoutInflater.from(SaleShoppingCar.this).inflate(
					R.layout.item_car, null);
			ImageView img_dele = (ImageView) view.findViewById(R.id.img_dele);
			img_dele.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records the row before the request is sent so that message 10 knows which
					// selection entry to drop.
					dele_position = position;
					Dele_car(car_listdata.get(position).get("cart_id"));
				}
			});
			final CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.img_chooose_goods);
			// The checkbox is set before its listener is attached, so restoring the state does not
			// post message 33.
			if (chose_list.get(position).equals("1")) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (checkBox.isChecked()) {
						chose_list.remove(position);
						chose_list.add(position, "1");
						handler.sendEmptyMessage(33);
					} else {
						chose_list.remove(position);
						chose_list.add(position, "0");
						handler.sendEmptyMessage(33);
					}
				}
			});
			ImageView img = (ImageView) view.findViewById(R.id.img_goods);
			imageLoader
					.displayImage(url_list.get(position), img, dspoptions);
			TextView tv_goods_name = (TextView) view
					.findViewById(R.id.goods_name);
			tv_goods_name.setText(car_listdata.get(position).get("goods_name"));
			TextView old_price = (TextView) view.findViewById(R.id.old_price);
			// zhekou becomes a fraction, with 8 giving 0.8, and the old price shown is price /
			// zhekou.
			final float zhekou = Float.parseFloat(car_listdata.get(position)
					.get("goods_zhekou")) / 10;
			final float price = Float.parseFloat(car_listdata.get(position)
					.get("goods_price"));
			// goods_count and single_price are fixed when the row is bound; each click posts 33,
			// whose redraw binds the row again with the new values.
			final int goods_count = Integer.valueOf(car_listdata.get(position)
					.get("goods_num"));// 取出商品个数
			// Unit price from the line total rounded to 2 decimals, so "30" over 3 units gives
			// 10.00.
			final BigDecimal single_price = new BigDecimal(car_listdata.get(position)
					.get("goods_price")).divide(new BigDecimal(goods_count), 2, RoundingMode.HALF_UP);// 取出商品单价
			if (zhekou != 0) {
				float old_money = price / zhekou;
				old_price.setText(df.format(old_money));
				old_price.getPaint().setAntiAlias(true);
				old_price.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				// This second setFlags replaces the flags set just above, leaving strike-through
				// plus anti-aliasing.
				old_price.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			} else {
				old_price.setVisibility(View.GONE);
			}
			TextView new_price = (TextView) view.findViewById(R.id.new_price);
			new_price.setText(car_listdata.get(position).get("goods_price"));
			ImageView img_jian = (ImageView) view.findViewById(R.id.jian);
			ImageView img_jia = (ImageView) view.findViewById(R.id.jia);
			final TextView tv_count = (TextView) view
					.findViewById(R.id.car_count);
			img_jia.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// With unit price 10.00 and 3 units, one click stores goods_num "4" and
					// goods_price "40", because stripTrailingZeros with toPlainString drops the
					// ".00".
					int count = goods_count + 1;
					car_listdata.get(position).put("goods_price",
							single_price.multiply(new BigDecimal(count)).stripTrailingZeros().toPlainString());
					car_listdata.get(position).put("goods_num", count + "");
					handler.sendEmptyMessage(33);
				}
			});
			img_jian.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The count never drops below 1; removing a row is done only through the
					// delete button.
					if (goods_count > 1) {
						int count = goods_count - 1;
						car_listdata.get(position).put("goods_price",
								single_price.multiply(new BigDecimal(count)).stripTrailingZeros().toPlainString());
						car_listdata.get(position).put("goods_num", count + "");
						handler.sendEmptyMessage(33);
					}
				}
			});
			// Shows the stored count, which matches goods_count because the row is bound again
			// after every change.
			tv_count.setText(car_listdata.get(position).get("goods_num"));
			return view;
		}
	}

}
