/*
 * Drives the sale tab through the stub server: browsing categories and pages, the goods detail
 * with cart, collect and share, buy-now, cart totals, and paying. Screens are reached as a user
 * reaches them, from MainActivity through tab() and next(), and every wait covers data that other
 * threads load. Tests that need a user call newUser() first, so the cart, collection and orders
 * start empty. loggedOutGoesToLogin relies on the tokens that @Before clears. Pay failures are
 * forced by swapping in an unknown token, and the amount the screen built is read back by
 * reflection.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevio.alipay.PayDemoActivity;
import com.dorlevio.me.MyActivity;
import com.dorlevio.me.MyCollectActivity;
import com.dorlevio.me.MyOrder;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.sale.SaleActivity;
import com.dorlevio.sale.SaleDetailActivity;
import com.dorlevio.sale.SaleShoppingCar;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SaleJobsTest extends JobTest {
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity screen, int id) {
		// Searching the decor view finds ids anywhere in the window's layout.
		return text(screen.getWindow().getDecorView(), id);
	}

	private static View row(ListAdapter adapter, int position) {
		// A null convertView and parent give a new row on each call; clicks on it run that row's
		// own listeners.
		return adapter.getView(position, null, null);
	}

	private static SaleActivity sale() {
		SaleActivity sale = tab(startMain(), MainActivity.TAB_SALE);
		GridView goods = sale.findViewById(R.id.sales_gv);
		GridView types = sale.findViewById(R.id.sales_type);
		// Both grids need adapters and the goods grid needs at least one cell before the tab
		// counts as loaded.
		waitUntil(() -> goods.getAdapter() != null && types.getAdapter() != null && goods.getAdapter().getCount() > 0);
		return sale;
	}

	/** Opens the detail of the goods in the grid cell at this position. */
	private static SaleDetailActivity detail(SaleActivity sale, int position) {
		// The tap goes to the cell's image, and ln_tryead becoming visible is taken as the detail
		// having loaded.
		row(((GridView) sale.findViewById(R.id.sales_gv)).getAdapter(), position).findViewById(R.id.grid_img).performClick();
		SaleDetailActivity detail = next(sale, SaleDetailActivity.class);
		waitUntil(() -> detail.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		return detail;
	}

	/** Opens the cart from a goods detail, once its badge and its list show this many rows. */
	private static SaleShoppingCar cart(int rows) {
		SaleDetailActivity detail = detail(sale(), 0);
		// The badge must match the expected row count before the cart opens, so the cart loads
		// after the server holds those rows.
		waitUntil(() -> String.valueOf(rows).equals(text(detail, R.id.car_num)));
		detail.findViewById(R.id.imageView1).performClick();
		SaleShoppingCar car = next(detail, SaleShoppingCar.class);
		ListView list = car.findViewById(R.id.car_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return car;
	}

	private static String started(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Returns null when nothing was started, which lets a caller assert that no screen opened.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** The order amount in the pay request that the screen built last (the stub server computes its own). */
	private static String orderPrice(Activity screen) throws Exception {
		// The screen's private param field must hold the JSON text of the last pay request, with
		// an order_price entry.
		java.lang.reflect.Field param = screen.getClass().getDeclaredField("param");
		param.setAccessible(true);
		return new org.json.JSONObject((String) param.get(screen)).getString("order_price");
	}

	/** Pays with a session the server no longer knows: the failure reason shows and the progress dialog closes. */
	private static void payFails(Activity screen, View pay) throws Exception {
		MyConstant.USER_TOKEN = "ut0000000000";
		pay.performClick();
		// The latest dialog right after the click is taken as the progress dialog; its closing is
		// checked only after the toast, once the answer has been handled.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitForToast("请先登录");
		assertFalse(progress.isShowing());
	}

	private static <T extends Activity> T afterAnswer(Activity from, Class<T> expected) {
		// peek leaves the intent in place, so next() can still consume and check it.
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from, expected);
	}

	@Test
	public void browse() {
		SaleActivity sale = sale();
		GridView goods = sale.findViewById(R.id.sales_gv);
		GridView types = sale.findViewById(R.id.sales_type);
		// Collapsed, the type grid shows 4 categories; ln_img expands it to 7, and the same tap at
		// the end folds it back.
		assertEquals(4, types.getAdapter().getCount());
		assertEquals("热门商品", text(row(types.getAdapter(), 0), R.id.type_item));
		sale.findViewById(R.id.ln_img).performClick();
		assertEquals(7, types.getAdapter().getCount());
		assertEquals("进口食品", text(row(types.getAdapter(), 6), R.id.type_item));

		// hot goods: best sellers first, 6 a page, 16 in all
		assertEquals(6, goods.getAdapter().getCount());
		View cell = row(goods.getAdapter(), 0);
		assertEquals("临安山核桃仁 200g", text(cell, R.id.sale_goods_name));
		assertEquals("24/袋", text(cell, R.id.sale_goods_price));
		assertTrue(text(cell, R.id.sale_goods_collect).matches("\\d+"));
		assertEquals(R.drawable.cancel_love, shadowOf(((ImageView) cell.findViewById(R.id.love)).getDrawable()).getCreatedFromResId());
		PullToRefreshView pull = sale.findViewById(R.id.main_pull_refresh_view);
		// The footer pull loads page 2 (6 to 12) and the header pull reloads page 1 (back to 6);
		// each one-second idle advances the looper clock so delayed tasks posted by the refresh
		// run.
		pull.footerRefreshing();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitUntil(() -> goods.getAdapter().getCount() == 12);
		pull.headerRefreshing();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitUntil(() -> goods.getAdapter().getCount() == 6);

		// an empty category shows the empty view, another one brings the grid back
		row(types.getAdapter(), 6).performClick();
		waitUntil(() -> sale.findViewById(R.id.rlt_nothing).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pull.getVisibility());
		row(types.getAdapter(), 1).performClick();
		waitUntil(() -> pull.getVisibility() == View.VISIBLE && goods.getAdapter().getCount() == 6
				&& text(row(goods.getAdapter(), 0), R.id.sale_goods_name).equals("临安山核桃仁 200g"));
		assertEquals(View.GONE, sale.findViewById(R.id.rlt_nothing).getVisibility());
		// The selected category cell turns blue and the others stay white.
		assertEquals(0xff0d8bec, ((ColorDrawable) row(types.getAdapter(), 1).getBackground()).getColor());
		assertEquals(0xffffffff, ((ColorDrawable) row(types.getAdapter(), 0).getBackground()).getColor());
		// 7 goods in this category: the second page holds one, and the end loads nothing more
		for (int i = 0; i < 2; i++) {
			pull.footerRefreshing();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// The first pull brings 6 to 7; the second finds nothing more, so the count stays 7.
			waitUntil(() -> goods.getAdapter().getCount() == 7);
		}
		sale.findViewById(R.id.ln_img).performClick();
		assertEquals(4, types.getAdapter().getCount());
	}

	@Test
	public void goodsDetailAddsToCartCollectsAndShares() throws Exception {
		newUser();
		SaleActivity sale = sale();
		// The collect count is read before collecting so the later cell can be checked against it
		// plus one.
		int collects = Integer.parseInt(text(row(((GridView) sale.findViewById(R.id.sales_gv)).getAdapter(), 0), R.id.sale_goods_collect));
		SaleDetailActivity detail = detail(sale, 0);
		assertEquals("临安山核桃仁 200g", text(detail, R.id.ad_word));
		assertEquals("浙江杭州", text(detail, R.id.tv_send_place));
		assertTrue(text(detail, R.id.tv_month_sale).matches("月销\\d+笔"));
		assertEquals("￥24", text(detail, R.id.tv_sale_price));
		assertEquals("24/袋", text(detail, R.id.tv_danwei));
		assertTrue(shadowOf((android.webkit.WebView) detail.findViewById(R.id.web_desc)).getLastLoadedUrl().endsWith("/detail/goods/1.html"));
		ImageView picture = detail.findViewById(R.id.sale_detail_pc);
		waitUntil(() -> picture.getDrawable() != null);
		// Once the picture has loaded, its height must have been set above zero.
		assertTrue(picture.getLayoutParams().height > 0);
		TextView badge = detail.findViewById(R.id.car_num);
		// A new user's empty cart hides the badge.
		waitUntil(() -> badge.getVisibility() == View.GONE);

		for (int i = 0; i < 2; i++) { // the same goods again adds to its row
			// Without the reset the second wait could match the first toast.
			ShadowToast.reset();
			detail.findViewById(R.id.btn_addcar).performClick();
			waitForToast("已加入购物车");
			waitUntil(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
		}

		detail.findViewById(R.id.add_collect).performClick();
		// add_collect opens the share dialog, which also holds the collect entry; collecting twice
		// is refused, and the share entry ends in a failure toast.
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.ln_addcollect).performClick();
		waitForToast("收藏成功");
		share.findViewById(R.id.ln_addcollect).performClick();
		waitForToast("您已经收藏过了");
		share.findViewById(R.id.ln_xinlang).performClick();
		waitForToast("用户验证失败，请重新登录");

		detail.findViewById(R.id.imageView1).performClick();
		assertEquals(SaleShoppingCar.class.getName(), started(detail));

		// A new sale tab must show the collect: a filled heart and a count one higher.
		View cell = row(((GridView) sale().findViewById(R.id.sales_gv)).getAdapter(), 0);
		assertEquals(R.drawable.love, shadowOf(((ImageView) cell.findViewById(R.id.love)).getDrawable()).getCreatedFromResId());
		assertEquals(String.valueOf(collects + 1), text(cell, R.id.sale_goods_collect));
		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		me.findViewById(R.id.ln_mycollect).performClick();
		MyCollectActivity mine = next(me, MyCollectActivity.class);
		GridView grid = mine.findViewById(R.id.grid_mycollect);
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		assertEquals("临安山核桃仁 200g", text(row(grid.getAdapter(), 0), R.id.sale_goods_name));
	}

	@Test
	public void loggedOutGoesToLogin() {
		SaleDetailActivity detail = detail(sale(), 0);
		// With no user, each of the four actions starts Login_Activity; started() consumes every
		// intent between clicks.
		for (int id : new int[] {R.id.btn_addcar, R.id.add_collect, R.id.btn_buy, R.id.imageView1}) {
			detail.findViewById(id).performClick();
			assertEquals(Login_Activity.class.getName(), started(detail));
		}
	}

	@Test
	public void buyNowAndPayLeavesAnUnpaidOrder() throws Exception {
		newUser();
		SaleDetailActivity detail = detail(sale(), 0);
		detail.findViewById(R.id.btn_buy).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("总额：24", ((TextView) dialog.findViewById(R.id.all_price)).getText().toString());
		// The quantity starts at 1 and minus stops at 1; 1 + 2 - 1 leaves 2, so the total is 2 x
		// 24, printed as 48.0, while the starting total prints 24.
		dialog.findViewById(R.id.img_jian).performClick();
		assertEquals("1", ((TextView) dialog.findViewById(R.id.buy_num)).getText().toString());
		dialog.findViewById(R.id.img_jia).performClick();
		dialog.findViewById(R.id.img_jia).performClick();
		dialog.findViewById(R.id.img_jian).performClick();
		assertEquals("2", ((TextView) dialog.findViewById(R.id.buy_num)).getText().toString());
		assertEquals("总额：48.0", ((TextView) dialog.findViewById(R.id.all_price)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The pay screen shows the amount with two decimals, so 48 becomes ￥48.00.
		PayDemoActivity pay = afterAnswer(detail, PayDemoActivity.class);
		assertEquals("临安山核桃仁 200g", text(pay, R.id.product_subject));
		assertEquals("临安山核桃仁 200g x2", text(pay, R.id.product_subject_des));
		assertEquals("￥48.00", text(pay, R.id.product_price));
		pay.findViewById(R.id.pay).performClick();
		// With no pay client installed the payment fails, and the pay button turns into a retry.
		waitForToast("支付失败：未安装支付客户端，未支付");
		assertEquals("支付失败，重新支付", text(pay, R.id.pay));

		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		me.findViewById(R.id.my_order).performClick();
		MyOrder orders = next(me, MyOrder.class);
		ListView list = orders.findViewById(R.id.list_myorder);
		// The failed payment still leaves one unpaid order for the new user.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		ListView lines = row(list.getAdapter(), 0).findViewById(R.id.myorder_list);
		assertEquals("未付款", text(row(lines.getAdapter(), 0), R.id.order_statu));
		assertEquals("临安山核桃仁 200g", text(row(lines.getAdapter(), 1), R.id.tv_good_name));
	}

	@Test
	public void cartTicksTotalsAmountsDeletesAndPays() throws Exception {
		newUser();
		// Goods 1 (twice) and goods 6 (once) go in through the server, and the cart lists them in
		// that order.
		post(MyConstant.ADDCART, "goods_id", "1", "goods_num", "2");
		post(MyConstant.ADDCART, "goods_id", "6", "goods_num", "1");
		SaleShoppingCar car = cart(2);
		ListView list = car.findViewById(R.id.car_list);
		View first = row(list.getAdapter(), 0), second = row(list.getAdapter(), 1);
		assertEquals("临安山核桃仁 200g", text(first, R.id.goods_name));
		// A line shows unit price times count, 2 x 24 = 48; the struck-through 60.0 is the old
		// total, and goods with no old price hide that field.
		assertEquals("48", text(first, R.id.new_price));
		assertEquals("60.0", text(first, R.id.old_price));
		assertTrue((((TextView) first.findViewById(R.id.old_price)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("2", text(first, R.id.car_count));
		assertEquals(View.GONE, second.findViewById(R.id.old_price).getVisibility());

		car.findViewById(R.id.give_money).performClick();
		// Paying with nothing ticked is refused.
		assertEquals("请选择商品再付款哦", ShadowToast.getTextOfLatestToast());
		first.findViewById(R.id.img_chooose_goods).performClick();
		// Ticking row 0 gives 48.0 and a 12.0 saving; ticking all adds 9.9 for 57.9; plus on row 0
		// makes 3 x 24 = 72, so 72 + 9.9 = 81.9 with a saving of 3 x 6 = 18.0.
		waitUntil(() -> text(car, R.id.all_pay).equals("总金额：￥48.0"));
		assertEquals("为您节约：￥12.0", text(car, R.id.save_pay));
		car.findViewById(R.id.choose_all_goods).performClick();
		waitUntil(() -> text(car, R.id.all_pay).equals("总金额：￥57.9"));
		row(list.getAdapter(), 0).findViewById(R.id.jia).performClick();
		waitUntil(() -> text(car, R.id.all_pay).equals("总金额：￥81.9"));
		assertEquals("为您节约：￥18.0", text(car, R.id.save_pay));
		assertEquals("3", text(row(list.getAdapter(), 0), R.id.car_count));
		assertEquals("72", text(row(list.getAdapter(), 0), R.id.new_price));
		row(list.getAdapter(), 1).findViewById(R.id.jian).performClick(); // never below 1
		// Idling first lets any update that was posted show before the count is read.
		ShadowLooper.idleMainLooper();
		assertEquals("1", text(row(list.getAdapter(), 1), R.id.car_count));

		car.findViewById(R.id.give_money).performClick();
		PayDemoActivity pay = afterAnswer(car, PayDemoActivity.class);
		// The description joins each goods name with its count, and the amount has two decimals.
		assertEquals("临安山核桃仁 200g x3，五香瓜子 500g x1", text(pay, R.id.product_subject_des));
		assertEquals("￥81.90", text(pay, R.id.product_price));

		// The cart is still open under the pay screen; deleting its second row succeeds and leaves
		// one row.
		row(list.getAdapter(), 1).findViewById(R.id.img_dele).performClick();
		waitForToast("删除成功");
		waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void buyNowWithAFailedOrder() throws Exception {
		newUser();
		SaleDetailActivity detail = detail(sale(), 1);
		detail.findViewById(R.id.btn_buy).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.img_jia).performClick();
		dialog.findViewById(R.id.img_jia).performClick();
		// Two plus taps make 3 of the second goods at 19.8 each, totalling 59.4.
		assertEquals("总额：59.4", ((TextView) dialog.findViewById(R.id.all_price)).getText().toString());
		payFails(detail, dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// The request is built even though the order fails, and it carries the amount with two
		// decimals.
		assertEquals("59.40", orderPrice(detail)); // 3 x 19.8
	}

	@Test
	public void cartAfterAFailedDeleteAndAFailedPay() throws Exception {
		newUser();
		post(MyConstant.ADDCART, "goods_id", "1", "goods_num", "2");
		// The middle line's cart_id is kept so it can be deleted on the server while the cart
		// screen still shows it.
		String gone = post(MyConstant.ADDCART, "goods_id", "9", "goods_num", "1").getString("cart_id");
		post(MyConstant.ADDCART, "goods_id", "6", "goods_num", "1");
		SaleShoppingCar car = cart(3);
		ListView list = car.findViewById(R.id.car_list);
		post(MyConstant.DELE_CAR, "cart_id", gone); // deleted elsewhere: deleting it here fails
		row(list.getAdapter(), 1).findViewById(R.id.img_dele).performClick();
		waitForToast("购物车中没有该商品");
		car.findViewById(R.id.choose_all_goods).performClick();
		// Select-all still totals 77.7, so the line whose delete failed stays in the sum: 77.7 -
		// 48 - 9.9 leaves 19.8 for goods 9.
		waitUntil(() -> text(car, R.id.all_pay).equals("总金额：￥77.7"));
		payFails(car, car.findViewById(R.id.give_money));
		// The failed pay request carries that same total, 77.70.
		assertEquals("77.70", orderPrice(car));
	}
}
