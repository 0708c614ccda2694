/*
 * Drives the app under Robolectric through the three try-eat tabs and the treasure category tabs,
 * and checks paging, pull-to-refresh, row layout, detail pages, praise, apply, collect and share
 * against the server's answers. The private helpers are chained in the same order in each test: a
 * tab's activity is started, its list is waited for, a row is tapped, and the detail activity that
 * opens is checked. Several tests then start the main activity again and open the me tab to check
 * that an apply or a collect was stored for the user that newUser made.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorlevio.me.MyActivity;
import com.dorlevio.me.MyCollectActivity;
import com.dorlevio.me.MyTryEatActivity;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.seek.NewSeekActivity1;
import com.dorlevio.seek.NewSeekClassActivity;
import com.dorlevio.seek.SeekDetailActivity;
import com.dorlevio.tool.HorizontalListView;
import com.dorlevio.tool.PullToRefreshView;
import com.dorlevio.tryeat.AlreadyPutActivity;
import com.dorlevio.tryeat.ToDayPutActivity;
import com.dorlevio.tryeat.TryEatDetailActivity;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** 试吃 and 寻宝: try-eat lists and detail, treasure categories, list and detail. */
public class TryEatSeekJobsTest extends JobTest {

	/** The app keeps the tapped category in a static field; each test starts as a fresh app does. */
	@Before
	public void noCategory() {
		NewSeekClassActivity.tc_id = "";
	}

	/**
	 * The view with this id must be a TextView, or the cast throws ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the list only once its adapter exists and holds at least one row, so a first page
	 * that arrives empty keeps the wait going.
	 */
	private static ListView loaded(Activity a) {
		ListView list = a.findViewById(android.R.id.list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	/** Lets the 1 s delay of the pull view's listeners pass, then waits for the list to hold n rows. */
	private static void waitRows(ListView list, int n) {
		// Idling 1100 ms, 100 ms past the 1 s delay, lets the listener the pull view posted run
		// before any rows are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// Waits for exactly n rows. For example, pageAndReload(today, 7) waits here for 7 rows
		// after page 2 and then for 5 rows after the reload.
		waitUntil(() -> list.getAdapter().getCount() == n);
	}

	/** Drags the finger down on the pull view, as a user pulls a list at its top. */
	private static void pullDown(Activity a) {
		ListView list = a.findViewById(android.R.id.list);
		// The cast needs the pull view to be the list's direct parent.
		PullToRefreshView pull = (PullToRefreshView) list.getParent();
		// Row 0 is shown first so that the drag starts with the list at its top.
		scrollTo(list, 0);
		long t = SystemClock.uptimeMillis();
		// At x 100 the finger goes down at y 50, moves to 150, 300 and 450, and lifts at 450, one
		// event every 50 ms: a drag of 400 px over 200 ms.
		float[] ys = {50, 150, 300, 450, 450};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
				MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			pull.dispatchTouchEvent(e);
			// Each event from obtain is recycled once it has been dispatched.
			e.recycle();
		}
	}

	/** Scrolls the list, as a user does, so that this row shows. */
	private static void scrollTo(ListView list, int position) {
		list.setSelection(position);
		// Idling runs the work that setSelection queued, and laying the list out again within its
		// own bounds places the rows, so the chosen row is on screen before the next step.
		shadowOf(Looper.getMainLooper()).idle();
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** Shows page 1 (5 rows), reaches its end for page 2 (all rows), then pulls down for page 1 again. */
	private static ListView pageAndReload(Activity a, int all) {
		ListView list = loaded(a);
		assertEquals(5, list.getAdapter().getCount());
		// Row 4 is the last row of page 1, and showing it asks for page 2. For example, for the
		// past list 5 rows become 6, and the pull then brings back the 5 rows of page 1.
		scrollTo(list, 4);
		waitRows(list, all);
		pullDown(a);
		waitRows(list, 5);
		return list;
	}

	/** Taps the row at this position of a try-eat or treasure list. */
	private static void tapRow(ListView list, int position, int id) {
		// A fresh row view is built from the adapter, so the row need not be on screen. An id of 0
		// clicks the whole row; any other id clicks the child with that id.
		View row = list.getAdapter().getView(position, null, list);
		(id == 0 ? row : row.findViewById(id)).performClick();
	}

	/** The header picture arrives and the description page is the item's own. */
	private static void assertShows(Activity detail, String page) {
		ImageView img = detail.findViewById(R.id.img_eat_detail);
		waitUntil(() -> img.getDrawable() != null);
		// For example, page "tryeat/2" needs a URL ending in detail/tryeat/2.html. The URL is also
		// the assertion message, so a failure shows it.
		String url = shadowOf((WebView) detail.findViewById(R.id.web_desc)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("detail/" + page + ".html"));
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog was ever shown; otherwise "title: message", the form the
		// assertions compare against.
		return d == null ? null : shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
	}

	@Test
	public void tryEatListsSwitchReloadAndPage() {
		MainActivity main = startMain();
		ToDayPutActivity today = tab(main, MainActivity.TAB_TODAY);
		ListView list = loaded(today);
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		View img = row.findViewById(R.id.img_eat_show);
		// The picture's height is half its width, by integer division: a width of 720 needs a
		// height of 360.
		assertEquals(img.getLayoutParams().width / 2, img.getLayoutParams().height);
		// The today list holds 7 items: 5 on page 1 and 2 on page 2.
		pageAndReload(today, 7);

		RadioGroup bar = main.findViewById(R.id.try_eat_radio);
		// Checking a radio button switches the tab host, so the tag is asserted before the tab's
		// activity is fetched.
		bar.check(R.id.tomorrow_put);
		assertEquals(MainActivity.TAB_SOON, main.getTabHost().getCurrentTabTag());
		pageAndReload(tab(main, MainActivity.TAB_SOON), 6);
		bar.check(R.id.lastday_put);
		assertEquals(MainActivity.TAB_ALREADY, main.getTabHost().getCurrentTabTag());
		AlreadyPutActivity already = tab(main, MainActivity.TAB_ALREADY);
		ListView past = pageAndReload(already, 6);
		// Tapping row 3, a banner, starts no activity.
		tapRow(past, 3, 0); // 往期精彩回顾, an advertising banner
		assertNull(shadowOf(already).getNextStartedActivity());
		tapRow(past, 0, 0);
		TryEatDetailActivity detail = next(already, TryEatDetailActivity.class);
		waitUntil(() -> detail.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		// Row 0 of the past list is the item with 20 portions.
		assertEquals("总共20份试吃", text(detail, R.id.tryeat_all));
	}

	@Test
	public void tryEatDetailPraiseAndApply() throws Exception {
		newUser();
		ToDayPutActivity today = tab(startMain(), MainActivity.TAB_TODAY);
		tapRow(loaded(today), 1, 0);
		TryEatDetailActivity detail = next(today, TryEatDetailActivity.class);
		waitUntil(() -> detail.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		// The counts are read before any tap so that each rise by one can be checked.
		String praise = text(detail, R.id.tv_zan), applies = text(detail, R.id.tv_applys);
		assertTrue(praise, praise.matches("已有\\d+人点赞"));
		assertEquals("总共10份试吃", text(detail, R.id.tryeat_all));
		assertShows(detail, "tryeat/2");
		View img = detail.findViewById(R.id.img_eat_detail);
		assertEquals(img.getLayoutParams().width / 2, img.getLayoutParams().height);
		// Two dates, each with a four-digit year and two-digit month and day, joined by ~.
		assertTrue(text(detail, R.id.try_time).matches("\\d{4}-\\d\\d-\\d\\d~\\d{4}-\\d\\d-\\d\\d"));
		// Removing the non-digits turns "已有12人点赞" into 12.
		int n = Integer.parseInt(praise.replaceAll("\\D", "")), m = Integer.parseInt(applies.replaceAll("\\D", ""));

		detail.findViewById(R.id.zan_layout).performClick();
		waitUntil(() -> "已赞".equals(text(detail, R.id.tryeat_zan)));
		assertEquals("已有" + (n + 1) + "人点赞", text(detail, R.id.tv_zan));

		// After the apply the button's label changes, a dialog confirms, and the apply count rises
		// by one.
		detail.findViewById(R.id.btn_tryeat).performClick();
		waitUntil(() -> "已申请".equals(text(detail, R.id.btn_tryeat)));
		assertEquals("提示信息: 申请成功，请耐心等待审核结果", dialogMessage());
		assertEquals("总共" + (m + 1) + "人申请", text(detail, R.id.tv_applys));

		// The fresh user applied only once in this test, so the me page's try-eat list has exactly
		// one row.
		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		me.findViewById(R.id.ln_tryeat).performClick();
		MyTryEatActivity mine = next(me, MyTryEatActivity.class);
		ListView rows = mine.findViewById(R.id.list_mytryeat);
		waitUntil(() -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());
	}

	private static NewSeekActivity1 seek() {
		NewSeekActivity1 seek = tab(startMain(), MainActivity.TAB_SEEK);
		HorizontalListView labels = seek.findViewById(R.id.hor);
		// Waits until all five category labels are laid out; the next test checks these five.
		waitUntil(() -> labels.getChildCount() == 5);
		return seek;
	}

	/** Starts the list that the category tab with this tag holds (Robolectric starts no tab child). */
	private static NewSeekClassActivity seekTab(NewSeekActivity1 seek, String tag) {
		// The content intent of the tab's spec is started by hand. For example, tag "2" gives the
		// third category's list.
		return start(shadowOf(shadowOf(seek.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	private static int underline(HorizontalListView labels, int i) {
		// The resource id the label's underline was made from: nroller on the chosen label,
		// nocolor_line on the others.
		return shadowOf(labels.getChildAt(i).findViewById(R.id.img).getBackground()).getCreatedFromResId();
	}

	private static SeekDetailActivity treasure(int position) {
		NewSeekClassActivity all = seekTab(seek(), "0");
		// A treasure row opens its detail through the picture with id img_seek_eat, so that child
		// is clicked, not the row.
		tapRow(loaded(all), position, R.id.img_seek_eat);
		SeekDetailActivity detail = next(all, SeekDetailActivity.class);
		// The detail counts as loaded once ln_tryead is visible.
		waitUntil(() -> detail.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void treasureCategoriesAndTheirLists() {
		NewSeekActivity1 seek = seek();
		HorizontalListView labels = seek.findViewById(R.id.hor);
		String[] names = {"热门", "数码好礼", "美食大礼", "家居生活", "美妆个护"};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) labels.getChildAt(i).findViewById(R.id.tv)).getText().toString());
			assertNotNull(shadowOf(seek.getTabHost()).getSpecByTag(i + ""));
		}
		assertEquals(R.drawable.nroller, underline(labels, 0));
		// Clicking label 2 switches the tab to tag "2" and moves the nroller underline from label
		// 0 to label 2.
		labels.getChildAt(2).performClick();
		assertEquals("2", seek.getTabHost().getCurrentTabTag());
		waitUntil(() -> underline(labels, 2) == R.drawable.nroller);
		assertEquals(R.drawable.nocolor_line, underline(labels, 0));

		NewSeekClassActivity food = seekTab(seek, "2");
		ListView list = loaded(food);
		// The food category holds 2 treasures. Row 0 has started and shows a numeric count; row 1
		// has not yet started and shows its offer text and date range instead.
		assertEquals(2, list.getAdapter().getCount());
		View started = list.getAdapter().getView(0, null, list), later = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, started.findViewById(R.id.ln_cantry).getVisibility());
		assertEquals(View.GONE, started.findViewById(R.id.ln_can_notry).getVisibility());
		assertTrue(((TextView) started.findViewById(R.id.seek_num)).getText().toString().matches("\\d+"));
		assertEquals(View.GONE, later.findViewById(R.id.ln_cantry).getVisibility());
		assertTrue(((TextView) later.findViewById(R.id.tv_preferential)).getText().length() > 0);
		assertTrue(((TextView) later.findViewById(R.id.try_time)).getText().toString().matches("[\\d-]+~[\\d-]+"));
		// Tapping the treasure that has not started opens nothing; tapping the one that has
		// started opens its detail.
		later.findViewById(R.id.img_seek_eat).performClick();
		assertNull(shadowOf(food).getNextStartedActivity());
		started.findViewById(R.id.img_seek_eat).performClick();
		next(food, SeekDetailActivity.class);
	}

	@Test
	public void treasureListReloadsAndPages() {
		NewSeekClassActivity all = seekTab(seek(), "0");
		ListView list = loaded(all);
		View unpraised = list.getAdapter().getView(2, null, list); // 北欧马克杯两只装: nobody praised it
		// A treasure with no praise shows empty text, and its praise icon is INVISIBLE.
		assertEquals("", ((TextView) unpraised.findViewById(R.id.seek_zan)).getText().toString());
		assertEquals(View.INVISIBLE, unpraised.findViewById(R.id.img_zan).getVisibility());
		// The full treasure list holds 9 items: 5 on page 1 and 4 on page 2.
		pageAndReload(all, 9);
	}

	@Test
	public void treasureDetailPraiseApplyCollectShare() throws Exception {
		newUser();
		// Position 4 is the fifth row, so its description page is treasure/5.
		SeekDetailActivity detail = treasure(4); // 补水面膜 10片
		assertEquals("总共15个免费机会", text(detail, R.id.tryeat_all));
		assertShows(detail, "treasure/5");
		assertTrue(text(detail, R.id.yuanjia).startsWith("￥"));
		assertTrue(text(detail, R.id.try_time).matches("[\\d-]+~[\\d-]+"));
		int n = Integer.parseInt(text(detail, R.id.tv_zan).replaceAll("\\D", ""));
		detail.findViewById(R.id.zan_layout).performClick();
		waitUntil(() -> "已赞".equals(text(detail, R.id.tryeat_zan)));
		assertEquals("已有" + (n + 1) + "人点赞", text(detail, R.id.tv_zan));

		detail.findViewById(R.id.btn_tryeat).performClick();
		waitUntil(() -> "提示信息: 申请成功，请耐心等待审核结果".equals(dialogMessage()));
		// A second apply gets a new dialog that says this treasure was applied for already.
		detail.findViewById(R.id.btn_tryeat).performClick();
		waitUntil(() -> "提示信息: 您已经申请过这个宝贝了，请耐心等待结果".equals(dialogMessage()));

		// The add_collect button opens a dialog, and its ln_addcollect entry collects. The first
		// pass shows the success toast; the second shows the already-collected toast.
		for (String toast : new String[] {"收藏成功", "您已经收藏过了"}) {
			detail.findViewById(R.id.add_collect).performClick();
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ln_addcollect).performClick();
			waitForToast(toast);
		}
		detail.findViewById(R.id.add_collect).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the WeChat entry must close the share dialog.
		share.findViewById(R.id.ln_weixin).performClick();
		assertFalse(share.isShowing());
		detail.findViewById(R.id.add_collect).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ln_xinlang).performClick();
		// Idling runs anything that the Weibo share posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		me.findViewById(R.id.ln_mycollect).performClick();
		MyCollectActivity mine = next(me, MyCollectActivity.class);
		GridView grid = mine.findViewById(R.id.grid_mycollect);
		// The grid must hold exactly the one treasure collected above.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("补水面膜 10片", ((TextView) cell.findViewById(R.id.sale_goods_name)).getText().toString());
	}

	@Test
	public void treasureListPagesAgainAfterReloadFromLastPage() {
		ListView list = pageAndReload(seekTab(seek(), "0"), 9);
		// After a reload has returned to page 1, reaching row 4 must fetch page 2 again and show 9
		// rows.
		scrollTo(list, 4);
		waitRows(list, 9);
	}

	@Test
	public void treasureDetailThatCannotLoadSaysSo() {
		NewSeekClassActivity all = seekTab(seek(), "0");
		tapRow(loaded(all), 0, R.id.img_seek_eat);
		// the treasure is gone from the server by then: its detail answer holds no result
		SeekDetailActivity gone = start(shadowOf(all).getNextStartedActivity().putExtra("treasure_id", "999"));
		waitForToast("网络异常，请稍后再试");
		// Once the failure is shown, the loading view must be GONE.
		assertEquals(View.GONE, gone.findViewById(R.id.rlt_looding).getVisibility());
	}

	@Test
	public void detailsSendTheLoggedOutToLoginAndRefuseWhatCannotBeApplied() throws Exception {
		// No user is logged in yet, so praise and apply on a try-eat detail each open the login
		// screen.
		ToDayPutActivity today = tab(startMain(), MainActivity.TAB_TODAY);
		tapRow(loaded(today), 0, 0);
		TryEatDetailActivity eat = next(today, TryEatDetailActivity.class);
		waitUntil(() -> eat.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		for (int id : new int[] {R.id.zan_layout, R.id.btn_tryeat}) {
			eat.findViewById(id).performClick();
			next(eat, Login_Activity.class);
		}
		SeekDetailActivity ad = treasure(3); // 寻宝活动说明, an advertisement
		// The advertisement hides its apply button, while praise and collect still ask for a
		// login.
		assertEquals(View.INVISIBLE, ad.findViewById(R.id.btn_tryeat).getVisibility());
		for (int id : new int[] {R.id.zan_layout, R.id.add_collect}) {
			ad.findViewById(id).performClick();
			next(ad, Login_Activity.class);
		}

		newUser();
		AlreadyPutActivity already = tab(startMain(), MainActivity.TAB_ALREADY);
		tapRow(loaded(already), 0, 0);
		TryEatDetailActivity past = next(already, TryEatDetailActivity.class);
		waitUntil(() -> past.findViewById(R.id.ln_tryead).getVisibility() == View.VISIBLE);
		// Once a user is logged in, applying to an item from the past list shows no dialog and
		// leaves the button's label as it was.
		past.findViewById(R.id.btn_tryeat).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("申请试吃", text(past, R.id.btn_tryeat));
	}
}
