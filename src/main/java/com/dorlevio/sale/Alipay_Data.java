/*
 * Holder for a payment order: a payment type code, a list of goods entries stored as string maps,
 * and the total price as a string. Getter and setter pairs store and return these values with no
 * checks.
 */
package com.dorlevio.sale;

import java.util.ArrayList;
import java.util.HashMap;

public class Alipay_Data {
	/**
	 * 支付类型
	 */
	private String payment_code;
	/**
	 * 商品信息和数目
	 */
	private ArrayList<HashMap<String, String>> goods_id;
	/**
	 * 订单总价格
	 */
	private String order_price;
	public ArrayList<HashMap<String, String>> getGoods_id() {
		return goods_id;
	}
	public void setGoods_id(ArrayList<HashMap<String, String>> goods_id) {
		this.goods_id = goods_id;
	}
	public String getPayment_code() {
		return payment_code;
	}
	public void setPayment_code(String payment_code) {
		this.payment_code = payment_code;
	}
	public String getOrder_price() {
		return order_price;
	}
	public void setOrder_price(String order_price) {
		this.order_price = order_price;
	}
	
	
}
