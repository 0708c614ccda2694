/*
 * Drives the screens behind the 我的 tab: the summary, hotline and update dialogs, profile editing
 * with camera, gallery and crop, points, orders, collection, and try-eat reviews. Most tests first
 * set up server state through post(), either as the seed user or as a newly registered user whose
 * data starts empty. Each test then starts MainActivity, takes the tab through me(), and follows
 * clicks with next(), so every started intent is consumed before the next click. Small static
 * helpers read and tap views. Row helpers build views straight from adapters, and crop, picture
 * and pick stand in for the gallery, the camera and list dialogs.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorlevio.me.EditMessageActivity;
import com.dorlevio.me.MyActivity;
import com.dorlevio.me.MyCollectActivity;
import com.dorlevio.me.MyOrder;
import com.dorlevio.me.MyPointActivity;
import com.dorlevio.me.MyTryEatActivity;
import com.dorlevio.me.MyTryEatComentActivity;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.sale.SaleDetailActivity;
import com.dorlevio.seek.SeekDetailActivity;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 我的: summary, profile, points, collection, try-eats and reviews, orders. */
public class MeJobsTest extends JobTest {
	/**
	 * Works for any TextView subclass, such as EditText or Button; the cast fails if the id names
	 * some other view type.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
	 */
	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Sets the text directly, so no key events or input method take part.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		// performClick runs the listener at once on the test thread; anything that listener posts
		// still needs the looper idled or a waitUntil.
		a.findViewById(id).performClick();
	}

	/** Taps a button of an alert dialog (its click arrives through the main looper). */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without this idle the caller would see no toast or started intent from the dialog's
		// listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity, then its 我的 tab, idled until the summary (or the log-in button) shows. */
	static MyActivity me(MainActivity main) {
		MyActivity me = tab(main, MainActivity.TAB_ME);
		// Both halves are needed: the overlay going away does not tell which end state was
		// reached, so the wait also requires either the login button or a filled-in name.
		waitUntil(() -> !shown(me, R.id.rlt_looding) && (shown(me, R.id.btn_login) || text(me, R.id.my_name).length() > 0));
		return me;
	}

	@Test
	public void summaryShowsTheUsersCountsAndLogsOut() throws Exception {
		// A fresh user owns nothing, so after one collect and one try-eat confirm the counts read
		// exactly 1 and the points read 0.
		String phone = newUser();
		post(MyConstant.SPECIAL_SELL_COLLECT, "goods_id", "3", "goods_type", "1");
		post(MyConstant.CONFIRM_TRYEAR, "goods_id", "2");
		MainActivity main = startMain();
		MyActivity me = me(main);
		assertFalse(shown(me, R.id.btn_login));
		// The phone has 11 digits, "139" plus eight, so substring(7) keeps the last four: for
		// 13900001234 the name is 优客1234.
		assertEquals("优客" + phone.substring(7), text(me, R.id.my_name));
		assertEquals("0", text(me, R.id.my_point));
		assertEquals("1", text(me, R.id.my_collect));
		assertEquals("1", text(me, R.id.my_tryeat));
		// try-eats of today the user neither opened nor applied for: the red dot shows
		waitUntil(() -> shown(me, R.id.try_point1));
		// The same condition also lights the dot on MainActivity's own tab bar.
		assertTrue(shown(main, R.id.tryeat_point));
		// Opening the detail of try-eats 1 through 7 as this user is what the test expects to
		// clear both dots once the tab loads again.
		for (int id = 1; id <= 7; id++) {
			post(MyConstant.TRYEAT_DETAIL, "goods_id", String.valueOf(id));
		}
		// A new MyActivity is built from the tab so that its load runs again against the changed
		// server state; the first instance is kept for the logout steps.
		MyActivity again = me(main);
		waitUntil(() -> !shown(main, R.id.tryeat_point));
		assertFalse(shown(again, R.id.try_point1));

		// Logging out must clear the in-memory token and store an empty password in the "login"
		// preferences, as the following asserts check.
		click(me, R.id.tv_canelogin);
		assertEquals("", MyConstant.USER_TOKEN);
		assertTrue(shown(me, R.id.btn_login));
		assertEquals("", me.getSharedPreferences("login", Activity.MODE_PRIVATE).getString("psw", null));
		// Once the user is logged out, every entry point, the login button included, must start
		// Login_Activity; next() pops each intent, so one click's intent is never read for the
		// next.
		for (int id : new int[] { R.id.to_editmsg_layout, R.id.ln_myponit, R.id.ln_mycollect, R.id.ln_tryeat, R.id.my_order,
				R.id.tv_myadress, R.id.btn_login }) {
			click(me, id);
			next(me, Login_Activity.class);
		}
	}

	@Test
	public void staleTokensAndAChangedPasswordShowTheLoggedOutSummary() {
		// The stored tokens and password do not match a live session of the seed user; the test
		// expects the start-up login attempt to leave the token empty and the summary logged out.
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Activity.MODE_PRIVATE).edit().putString("user_token", "ut-old")
				.putString("server_token", "st-old").putString("user", USER).putString("psw", "old-password").commit();
		MyActivity me = me(startMain());
		assertTrue(shown(me, R.id.btn_login));
		assertEquals("", MyConstant.USER_TOKEN);
	}

	@Test
	public void hotlineDialogDials() {
		MyActivity me = me(startMain());
		// No log-in happens here, since @Before has cleared the tokens; the logged-out summary
		// hides ln_my_click.
		assertTrue(shown(me, R.id.btn_login));
		assertFalse(shown(me, R.id.ln_my_click));
		click(me, R.id.call);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("010-12345678"));
		// In this dialog the negative button is the one that dials; the started intent must be
		// ACTION_CALL with a tel: URI built from the number in the message.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		Intent call = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-12345678", call.getDataString());
	}

	@Test
	public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
		MyActivity same = me(startMain());
		waitUntil(() -> {
			// The click sits inside the condition, so the version check is tapped again on every
			// poll until the up-to-date toast appears.
			click(same, R.id.tv_upadta);
			return "当前是最新版本".equals(ShadowToast.getTextOfLatestToast());
		});
		assertFalse(shown(same, R.id.try_point));
		// Publishing 1.1 on the stub server makes the next MainActivity find a newer release on
		// its own and show the dialog with no tap.
		assertEquals("1", post(MyConstant.BASE + "app/release", "version_number", "1.1", "update_desc", "新口味上线").getString("is_success"));
		try {
			MyActivity me = me(startMain());
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("新口味上线", shadowOf(dialog).getMessage().toString());
			assertTrue(shadowOf(dialog).getTitle().toString().contains("最新版本：1.1"));
			assertTrue(shown(me, R.id.try_point));
			// Accepting must queue exactly one DownloadManager request, for the apk path under
			// BASE.
			press(dialog, DialogInterface.BUTTON_POSITIVE);
			assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
			DownloadManager dm = (DownloadManager) me.getSystemService(Context.DOWNLOAD_SERVICE);
			assertEquals(1, shadowOf(dm).getRequestCount());
			assertEquals(MyConstant.BASE + "app/download/youpinyouke.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
		} finally {
			// Puts release 1.0 back even when an assert fails, so later tests against the same
			// server see no newer version.
			post(MyConstant.BASE + "app/release", "version_number", "1.0", "update_desc", "");
		}
	}

	/** Starts the crop screen the last click asked for, taps 完成, and hands its result back. */
	static void crop(Activity from) {
		ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		// Only a for-result intent to CropImageActivity is accepted; anything else fails here.
		assertEquals(CropImageActivity.class.getName(), asked.intent.getComponent().getClassName());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, asked.intent).setup().get();
		// Done is tapped again on every poll until the crop screen is finishing, so a tap made
		// before it can finish does not end the wait.
		waitUntil(() -> {
			crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
			return crop.isFinishing();
		});
		// Delivers the crop's result code and data to the caller, matched to the original request
		// intent, as onActivityResult would receive them.
		shadowOf(from).receiveResult(asked.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** A plain PNG (one the server serves) written to a file, as a gallery or the camera leaves it. */
	static File picture(File file) throws Exception {
		// Camera output paths may name a directory that does not exist yet.
		file.getParentFile().mkdirs();
		// Fetching the bytes from the stub server gives a real PNG for image decoding, not a
		// placeholder file.
		try (InputStream in = new URL(MyConstant.BASE + "files/none.png").openStream()) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file;
	}

	static void pick(Dialog dialog, String row) {
		ListView list = (ListView) dialog.findViewById(R.id.lv_dialog);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter, and the click goes to the row view itself,
			// so rows must carry their own listener; no ListView item click is performed.
			View v = list.getAdapter().getView(i, null, list);
			if (row.equals(((TextView) v.findViewById(R.id.kouwei)).getText().toString())) {
				v.performClick();
				return;
			}
		}
		// Also reached when the list is empty.
		throw new AssertionError("no row " + row);
	}

	@Test
	public void editProfileSavesFieldsAndAvatar() throws Exception {
		String phone = newUser();
		MyActivity me = me(startMain());
		click(me, R.id.to_editmsg_layout);
		EditMessageActivity edit = next(me, EditMessageActivity.class);
		// The nickname comes prefilled from the server only after the loading overlay hides.
		waitUntil(() -> !shown(edit, R.id.rlt_looding));
		assertEquals("优客" + phone.substring(7), text(edit, R.id.edt_nickname));
		// Saving straight away is refused, because a new user's other fields are still empty.
		click(edit, R.id.send_json);
		assertEquals("您还有信息没填写，要完善所有信息哦", ShadowToast.getTextOfLatestToast());

		type(edit, R.id.edt_nickname, "阿吃");
		type(edit, R.id.edt_readname, "吴吃");
		type(edit, R.id.edt_signature, "只吃不说");
		type(edit, R.id.detail_address, "文一路1号");
		((RadioGroup) edit.findViewById(R.id.group_sex)).check(R.id.rid_girl);
		// Focusing the job field opens a list dialog whose rows arrive later, so the wait is on
		// its adapter count before picking.
		edit.findViewById(R.id.edt_job).requestFocus();
		waitUntil(() -> ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog)).getAdapter().getCount() > 0);
		pick(ShadowDialog.getLatestDialog(), "教师");
		edit.findViewById(R.id.select_adress).requestFocus();
		pick(ShadowDialog.getLatestDialog(), "江苏省");
		edit.findViewById(R.id.select_birth).requestFocus();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.dpPicker)).updateDate(1995, 4, 20);
		press(date, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1995-05-20", text(edit, R.id.select_birth));

		// camera: the photo it took goes to the crop screen
		click(edit, R.id.take_picture);
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names the output file; writing a PNG there and returning RESULT_OK
		// with no data is how a camera app answers.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(photo.getPath()));
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// The crop request that follows must use that same URI; it is only checked here, and the
		// gallery path below runs a crop to the end.
		assertEquals(photo, shadowOf(edit).getNextStartedActivityForResult().intent.getData());
		// gallery: pick, then crop
		click(edit, R.id.select_photo);
		ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
		File picked = picture(new File(edit.getCacheDir(), "picked.png"));
		// A gallery answer carries the picked file's URI as its data.
		shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		crop(edit);
		// avatar tap: its gallery pick goes to the crop screen as well
		click(edit, R.id.img_userhead);
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		crop(edit);

		click(edit, R.id.send_json);
		waitForToast("保存成功");
		// After the save the server's member record holds the avatar URL; the wait polls until
		// that URL is served as JPEG.
		JSONObject member = post(MyConstant.MY_USERINFOR).getJSONObject("member");
		String avatar = member.getString("avatar");
		assertTrue(avatar.endsWith(".jpg"));
		waitUntil(() -> {
			try {
				return "image/jpeg".equals(new URL(avatar).openConnection().getContentType());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});

		// A second edit screen loads from the server again, so every field must show the saved
		// value rather than text left from before.
		click(me, R.id.to_editmsg_layout);
		EditMessageActivity again = next(me, EditMessageActivity.class);
		waitUntil(() -> !shown(again, R.id.rlt_looding));
		assertEquals("阿吃", text(again, R.id.edt_nickname));
		assertEquals("吴吃", text(again, R.id.edt_readname));
		assertEquals("教师", text(again, R.id.edt_job));
		assertEquals("1995-05-20", text(again, R.id.select_birth));
		assertEquals("江苏省", text(again, R.id.select_adress));
		assertEquals("文一路1号", text(again, R.id.detail_address));
		assertEquals("只吃不说", text(again, R.id.edt_signature));
		assertEquals(R.id.rid_girl, ((RadioGroup) again.findViewById(R.id.group_sex)).getCheckedRadioButtonId());
	}

	/** The rows of a list or grid as its adapter makes them. */
	static List<View> rows(AdapterView<?> list) {
		List<View> rows = new ArrayList<View>();
		// A null adapter gives an empty list. Each row is a new view (convertView null) that shows
		// the bound data but is not attached to the list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(((ListAdapter) list.getAdapter()).getView(i, null, list));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void pointsShowGainsAndSpendings() throws Exception {
		// The seed user has a fixed point history; rows are compared as joined text of amount,
		// name and time, so spacing in the expected strings must match exactly.
		logIn(USER, PASSWORD);
		MyActivity me = me(startMain());
		click(me, R.id.ln_myponit);
		MyPointActivity points = next(me, MyPointActivity.class);
		ListView list = (ListView) points.findViewById(R.id.mypoint_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
		List<String> shown = new ArrayList<String>();
		for (View row : rows(list)) {
			shown.add(text(row, R.id.order_price) + " " + text(row, R.id.tv_good_name) + " " + text(row, R.id.tv_collect_time));
		}
		assertTrue(shown.toString(), shown.contains("+50 注册奖励  x1 2015-05-01 10:20"));
		assertTrue(shown.toString(), shown.contains("-30 手剥巴旦木 250g  x1 2015-06-04 18:00"));
	}

	@Test
	public void ordersShowStateAndPricesOfEachGoods() throws Exception {
		logIn(USER, PASSWORD);
		MyActivity me = me(startMain());
		click(me, R.id.my_order);
		MyOrder orders = next(me, MyOrder.class);
		ListView list = (ListView) orders.findViewById(R.id.list_myorder);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 5);
		Map<String, List<String>> shown = new HashMap<String, List<String>>();
		for (View order : rows(list)) {
			List<View> lines = rows((ListView) order.findViewById(R.id.myorder_list));
			List<String> texts = new ArrayList<String>();
			texts.add(text(lines.get(0), R.id.order_statu));
			for (View line : lines.subList(1, lines.size())) {
				texts.add(text(line, R.id.tv_good_name) + " " + text(line, R.id.order_price) + " " + text(line, R.id.save_price) + " " + text(line, R.id.should_pay));
			}
			shown.put(text(lines.get(0), R.id.order_num), texts);
		}
		// 30.0 minus a 10.2 saving gives 19.8 paid; goods with no saving show 0.0 and pay their
		// full 29.7.
		assertEquals(Arrays.asList("已付款", "芒果干 150g 30.0 优惠：￥10.2 实付：￥19.8", "五香瓜子 500g 29.7 优惠：￥0.0 实付：￥29.7"),
				shown.get("2015060510300002"));
		assertEquals("未付款", shown.get("2015060719000001").get(0));
		assertEquals("已经发货", shown.get("2015060308150003").get(0));
		assertEquals("已收货", shown.get("2015052817450004").get(0));
		assertEquals("已取消", shown.get("2015052012000005").get(0));
	}

	@Test
	public void collectionOpensAndDeletesItems() throws Exception {
		newUser();
		MyActivity me = me(startMain());
		click(me, R.id.ln_mycollect);
		MyCollectActivity none = next(me, MyCollectActivity.class);
		// A new user's collection is empty, so the empty view shows.
		waitUntil(() -> shown(none, R.id.rlt_nothing));

		// Goods 3 is collected as type 1 and item 2 as type 2; the grid lists the type-1 entry
		// first.
		post(MyConstant.SPECIAL_SELL_COLLECT, "goods_id", "3", "goods_type", "1");
		post(MyConstant.SPECIAL_SELL_COLLECT, "goods_id", "2", "goods_type", "2");
		click(me, R.id.ln_mycollect);
		MyCollectActivity collect = next(me, MyCollectActivity.class);
		GridView grid = (GridView) collect.findViewById(R.id.grid_mycollect);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		assertFalse(shown(collect, R.id.rlt_nothing));
		assertEquals("原味夏威夷果 300g", text(rows(grid).get(0), R.id.sale_goods_name));
		assertEquals("进口零食大礼包", text(rows(grid).get(1), R.id.sale_goods_name));
		Class<?>[] opens = { SaleDetailActivity.class, SeekDetailActivity.class };
		for (int i = 0; i < 2; i++) {
			rows(grid).get(i).performClick();
			// Each tap asks in a dialog: the negative button opens the item, and the positive one
			// removes it further down.
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			Intent detail = shadowOf(collect).getNextStartedActivity();
			assertEquals(opens[i].getName(), detail.getComponent().getClassName());
			// 3 - i gives goods_id 3 for the first cell and treasure_id 2 for the second.
			assertEquals(String.valueOf(3 - i), detail.getStringExtra(i == 0 ? "goods_id" : "treasure_id"));
		}
		// The first cell is always the one deleted: the count drops to 1, then 0, and then the
		// empty view returns.
		for (int left = 1; left >= 0; left--) {
			// Clearing the toast keeps the second wait from matching the first deletion's text.
			ShadowToast.reset();
			rows(grid).get(0).performClick();
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			waitForToast("已取消收藏");
			int count = left;
			waitUntil(() -> grid.getAdapter().getCount() == count);
		}
		assertTrue(shown(collect, R.id.rlt_nothing));
	}

	/** Opens the review screen of row i of the try-eat list. */
	static MyTryEatComentActivity review(MyTryEatActivity list, int i) {
		// The comment button of a freshly built row is clicked, and the review screen must follow.
		rows((ListView) list.findViewById(R.id.list_mytryeat)).get(i).findViewById(R.id.mytryeat_comment).performClick();
		return next(list, MyTryEatComentActivity.class);
	}

	static MyTryEatActivity tryEats(MyActivity me, int count) {
		click(me, R.id.ln_tryeat);
		MyTryEatActivity list = next(me, MyTryEatActivity.class);
		ListView lv = (ListView) list.findViewById(R.id.list_mytryeat);
		// Waits for exactly count rows, so any other count times out.
		waitUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void tryEatsAreReviewedOnce() throws Exception {
		newUser();
		MyActivity me = me(startMain());
		click(me, R.id.ln_tryeat);
		MyTryEatActivity none = next(me, MyTryEatActivity.class);
		waitUntil(() -> shown(none, R.id.rlt_nothing));
		// Try-eats 1 and 6 are listed in that order: the first has no flavour section, the second
		// has one.
		post(MyConstant.CONFIRM_TRYEAR, "goods_id", "1");
		post(MyConstant.CONFIRM_TRYEAR, "goods_id", "6");
		MyTryEatActivity list = tryEats(me, 2);

		MyTryEatComentActivity plain = review(list, 0);
		assertEquals("手撕面包 1kg", text(plain, R.id.mytryeat_goodname));
		assertFalse(shown(plain, R.id.ln_kouwei));
		// Rating just one group is refused; every group must be answered before saving.
		click(plain, R.id.try_meiwei);
		click(plain, R.id.btn_sure);
		assertEquals("全都要评价哦", ShadowToast.getTextOfLatestToast());
		click(plain, R.id.xihuanfengge);
		click(plain, R.id.btn_sure);
		// The first save grants points; saving the same screen again is refused.
		waitForToast("评价成功，获得10积分");
		click(plain, R.id.btn_sure);
		waitForToast("您已经评价过了");
		// a recycled row takes the state of the entry it now shows
		MyTryEatActivity mixed = tryEats(me, 2);
		ListView lv = (ListView) mixed.findViewById(R.id.list_mytryeat);
		// Row 1 is built, then that view is rebound for row 0 as convertView; it must read
		// reviewed and start nothing when clicked, and binding it back to row 1 must show the
		// to-review label.
		View recycled = lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
		assertEquals("已经评价", text(recycled, R.id.tv_mycoment));
		recycled.findViewById(R.id.mytryeat_comment).performClick();
		assertNull(shadowOf(mixed).getNextStartedActivity());
		assertEquals("去评价", text(lv.getAdapter().getView(1, recycled, lv), R.id.tv_mycoment));

		// The first list screen is reused; its second entry is still unreviewed.
		MyTryEatComentActivity flavour = review(list, 1);
		assertEquals("抹茶红豆蛋糕", text(flavour, R.id.mytryeat_goodname));
		assertEquals("原价：￥39.9", text(flavour, R.id.mytryeat_goodprice));
		click(flavour, R.id.buhaochi);
		click(flavour, R.id.piangao);
		click(flavour, R.id.tuanyiban);
		click(flavour, R.id.btn_sure);
		assertEquals("全都要评价哦", ShadowToast.getTextOfLatestToast());
		// The other-flavour button opens a list dialog; the picked flavour becomes the button text
		// and completes the form.
		click(flavour, R.id.btn_other);
		pick(ShadowDialog.getLatestDialog(), "偏淡");
		assertEquals("偏淡", text(flavour, R.id.btn_other));
		click(flavour, R.id.btn_sure);
		waitForToast("评价成功，获得10积分");

		MyTryEatActivity after = tryEats(me, 2);
		// A freshly loaded list must show both entries as reviewed.
		for (View row : rows((ListView) after.findViewById(R.id.list_mytryeat))) {
			assertEquals("已经评价", text(row, R.id.tv_mycoment));
		}
	}
}
