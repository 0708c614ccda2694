/*
 * Exercises the 我的 address screens: the list, the add and edit forms with their validation toasts,
 * deletion, and the three-level area picker. Each test calls `newUser()` and opens the address
 * list from the me tab through `addresses`, which waits for an expected row count. Forms save
 * through `save`, which clears old toasts first, so the awaited hint must come from that click.
 * `area` walks the picker one level at a time and remembers the last matched adapter in `level`,
 * so each call waits for a new level to be installed.
 */
package com.dorlevio;

import static com.dorlevio.MeJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevio.me.Add_Mydress;
import com.dorlevio.me.MyActivity;
import com.dorlevio.me.MyAdressActivity;
import com.dorlevio.me.ResetMyadress;
import com.dorlevio.me.SelectDressActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的 addresses: list, add, edit, delete, and the three-level area picker. */
public class AddressJobsTest extends JobTest {
	static MyAdressActivity addresses(MyActivity me, int count) {
		click(me, R.id.tv_myadress);
		MyAdressActivity list = next(me, MyAdressActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.list_myadress);
		// Waits for both a non-null adapter and the exact expected count, so callers pass the
		// number of rows the server should return after the last change.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return list;
	}

	static List<View> rows(MyAdressActivity list) {
		return MeJobsTest.rows((ListView) list.findViewById(R.id.list_myadress));
	}

	static void save(android.app.Activity form, String hint) {
		// Without the reset, waitForToast could match an identical toast from an earlier save.
		ShadowToast.reset();
		click(form, R.id.btn_addadrres);
		waitForToast(hint);
	}

	@Test
	public void addEditAndDeleteAddresses() throws Exception {
		newUser();
		MyActivity me = me(startMain());
		MyAdressActivity empty = addresses(me, 0);
		click(empty, R.id.ln_add_adress);
		Add_Mydress add = next(empty, Add_Mydress.class);
		// An empty form reports all four problems in one toast, joined in field order.
		save(add, "请填写您的姓名，请正确填写您的收货地址，请正确填写您的电话号码，请选择您所在区域");
		type(add, R.id.edt_name, "赵收");
		type(add, R.id.edit_phone, "1390000111");
		type(add, R.id.edit_detail, "文三");
		// With the name set, the ten-digit phone and the short detail "文三" are still refused,
		// along with the missing area.
		save(add, "请正确填写您的收货地址，请正确填写您的电话号码，请选择您所在区域");
		type(add, R.id.edit_phone, "13900001111");
		type(add, R.id.edit_detail, "文三路9号");
		click(add, R.id.edit_chooseare);
		// The save waits until the area dialog has listed its three rows, then picks 江苏省.
		waitUntil(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).getAdapter().getCount() == 3);
		pick(ShadowDialog.getLatestDialog(), "江苏省");
		save(add, "添加成功");

		MyAdressActivity list = addresses(me, 1);
		View row = rows(list).get(0);
		// A row shows the label and two tabs before the name, and the area followed by the detail
		// as the address.
		assertEquals("收货人：\t\t赵收", text(row, R.id.take_people));
		assertEquals("13900001111", text(row, R.id.take_num));
		assertEquals("江苏省文三路9号", text(row, R.id.address));

		row.performClick();
		ResetMyadress edit = next(list, ResetMyadress.class);
		assertEquals("赵收", text(edit, R.id.edt_name));
		assertEquals("13900001111", text(edit, R.id.edit_phone));
		assertEquals("文三路9号", text(edit, R.id.edit_detail));
		assertEquals("江苏省", text(edit, R.id.edit_chooseare));
		// A twelve-digit phone and an empty name give exactly these two hints.
		type(edit, R.id.edit_phone, "139000011112");
		type(edit, R.id.edt_name, "");
		save(edit, "请填写您的姓名，请正确填写您的电话号码");
		type(edit, R.id.edit_phone, "13900002222");
		type(edit, R.id.edt_name, "钱收");
		save(edit, "修改成功");
		list = addresses(me, 1);
		assertEquals("收货人：\t\t钱收", text(rows(list).get(0), R.id.take_people));
		assertEquals("13900002222", text(rows(list).get(0), R.id.take_num));

		// Delete mode must show `dele_text`. Ticking the row's checkbox removes the address, and
		// the list empties.
		click(list, R.id.ln_dele);
		assertTrue(shown(list, R.id.dele_text));
		rows(list).get(0).findViewById(R.id.dele_check).performClick();
		ListView lv = (ListView) list.findViewById(R.id.list_myadress);
		waitUntil(() -> lv.getAdapter().getCount() == 0);
	}

	void area(SelectDressActivity picker, String name) {
		area(picker, name, true);
	}

	/**
	 * The adapter `area` last matched. Skipping it makes the next call wait for a new level
	 * instead of matching the old one again. JUnit builds a new instance for each test, so it
	 * starts null every time.
	 */
	private ListAdapter level;

	/** Waits for the picker's next level (a new adapter) to list name (not in a header), and taps it if asked. */
	void area(SelectDressActivity picker, String name, boolean tap) {
		ListView lv = (ListView) picker.findViewById(R.id.list_adress);
		waitUntil(() -> {
			ListAdapter a = lv.getAdapter();
			// Unwraps a HeaderViewListAdapter, so positions count only real rows and skip any
			// header.
			a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
			for (int i = 0; a != null && a != level && i < a.getCount(); i++) {
				TextView row = (TextView) a.getView(i, null, lv).findViewById(R.id.adress_item);
				if (name.equals(row.getText().toString())) {
					level = a;
					if (tap) {
						row.performClick();
					}
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void areaPickerStepsDownAndBackAndFillsTheNewDefaultAddress() throws Exception {
		newUser();
		// Seeds a default address directly over HTTP, so the list opens with one row.
		post(MyConstant.ADD_ADRESS, "truename", "周收", "mobile", "13900004444", "address_detail", "南京路1号", "area_id_one", "13", "is_default", "1");
		MyActivity me = me(startMain());
		MyAdressActivity one = addresses(me, 1);
		click(one, R.id.ln_add_adress);
		Add_Mydress add = next(one, Add_Mydress.class);
		// Starts the picker for a result by hand and keeps its intent, so the picker's result can
		// be delivered back to that request.
		add.startActivityForResult(new Intent(add, SelectDressActivity.class), 0);
		Intent asked = shadowOf(add).peekNextStartedActivityForResult().intent;
		SelectDressActivity picker = next(add, SelectDressActivity.class);
		area(picker, "浙江省");
		area(picker, "杭州市");
		area(picker, "西湖区", false);
		// Back from the district level must show the cities again, and a second back shows the
		// provinces; with tap false these steps only check the lists.
		click(picker, R.id.ln_back);
		area(picker, "宁波市", false);
		click(picker, R.id.ln_back);
		area(picker, "浙江省");
		area(picker, "宁波市");
		area(picker, "鄞州区");
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		// The result carries both the joined names and the comma-separated ids of the three
		// levels.
		assertEquals("浙江省宁波市鄞州区", result.getStringExtra("detail_area"));
		assertEquals("11,1102,110202", result.getStringExtra("detail_id"));
		shadowOf(add).receiveResult(asked, shadowOf(picker).getResultCode(), result);
		assertEquals("浙江省宁波市鄞州区", text(add, R.id.edit_chooseare));

		type(add, R.id.edt_name, "孙收");
		type(add, R.id.edit_phone, "13900003333");
		type(add, R.id.edit_detail, "天童路1号");
		((CheckBox) add.findViewById(R.id.CheckBox)).setChecked(true);
		save(add, "添加成功");
		MyAdressActivity two = addresses(me, 2);
		List<View> rows = rows(two);
		assertEquals("上海市南京路1号", text(rows.get(0), R.id.address));
		assertNull(rows.get(0).findViewById(R.id.rlt_id).getBackground());
		assertEquals("浙江省宁波市鄞州区天童路1号", text(rows.get(1), R.id.address));
		assertEquals(0xff4ea0f3, ((ColorDrawable) rows.get(1).findViewById(R.id.rlt_id).getBackground()).getColor());
		// the default row's view, recycled for the other address while scrolling, loses its styling
		ListView lv = (ListView) two.findViewById(R.id.list_myadress);
		// Feeds the styled default row back as the convertView for position 0. It must lose that
		// background and get the plain row's text colours.
		View recycled = lv.getAdapter().getView(0, rows.get(1), lv);
		assertNull(recycled.findViewById(R.id.rlt_id).getBackground());
		assertEquals(((TextView) rows.get(0).findViewById(R.id.address)).getTextColors(), ((TextView) recycled.findViewById(R.id.address)).getTextColors());
	}

	@Test
	public void areaPickerKeepsItsLevelWhenTappedOrLeftWhileALevelLoads() throws Exception {
		newUser();
		MyActivity me = me(startMain());
		MyAdressActivity none = addresses(me, 0);
		click(none, R.id.ln_add_adress);
		Add_Mydress add = next(none, Add_Mydress.class);
		add.startActivityForResult(new Intent(add, SelectDressActivity.class), 0);
		SelectDressActivity picker = next(add, SelectDressActivity.class);
		ListView lv = (ListView) picker.findViewById(R.id.list_adress);
		// Matches the province level without tapping, so its rows can be tapped out of order
		// below.
		area(picker, "浙江省", false);
		List<View> provinces = MeJobsTest.rows(lv);
		// a province tapped, the list scrolled and another province tapped before the cities arrive
		provinces.get(0).findViewById(R.id.adress_item).performClick();
		// Right after the first tap the list still shows provinces, with 上海市 at position 2,
		// because the cities haven't arrived yet.
		assertEquals("上海市", text(lv.getAdapter().getView(2, null, lv), R.id.adress_item));
		provinces.get(1).findViewById(R.id.adress_item).performClick();
		// The second tap wins: the cities shown are 南京市's siblings, and position 0 reads 江苏省.
		area(picker, "南京市", false);
		assertEquals("江苏省", text(lv.getAdapter().getView(0, null, lv), R.id.adress_item));
		// a city tapped, then back before its districts arrive: the provinces again, left alone by the late answer
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.adress_item).performClick();
		click(picker, R.id.ln_back);
		// From the restored provinces a normal walk still completes and returns its names and ids.
		area(picker, "江苏省");
		area(picker, "苏州市");
		area(picker, "姑苏区");
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("江苏省苏州市姑苏区", result.getStringExtra("detail_area"));
		assertEquals("12,1202,120201", result.getStringExtra("detail_id"));
	}
}
