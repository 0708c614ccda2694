/*
 * Drives the chat screens end to end under Robolectric: the post list with paging and
 * pull-to-refresh, a post's detail with its comments, the compose screen with picture picker,
 * camera and share toggles, and the full-screen picture pager. Helpers build the list activity
 * from the main screen's chat tab intent, read rows through the list adapter, run delayed
 * main-looper work, and write real image files whose pixel sizes identify each picture once it is
 * shown. Tests share static state: the login, MyConstant.USER_TOKEN and the youpin.server system
 * property. Several tests expect a new post to become the first row once the list screen is paused
 * and resumed.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlevio.chat.ChatActivity;
import com.dorlevio.chat.Chat_AddCard;
import com.dorlevio.chat.Chat_ComtenDetail;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.ImageViewPager;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;
import com.tool.choosemorepic.ImgFileListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Unqualified helpers used below (startMain, logIn, next, waitUntil, waitForToast) and the USER
 * and PASSWORD values come from JobTest.
 */
public class SayBarJobsTest extends JobTest {
	/**
	 * Toast text that marks the end of paging; the load-more loop and its final assertion compare
	 * the latest toast with it.
	 */
	private static final String ALL_LOADED = "已经加载完毕";

	/** MainActivity → 说吧, kept as a controller so that the screen can be left and come back to. */
	private static ActivityController<ChatActivity> chat() {
		// The chat tab's content intent is read from the tab spec and used to build a separate
		// controller, so a test can pause and resume the list on its own.
		Intent intent = shadowOf(shadowOf(startMain().getTabHost()).getSpecByTag(MainActivity.TAB_CHAT)).getContentAsIntent();
		ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		// The first page loads asynchronously, so every caller gets a list that already has rows.
		waitUntil(() -> rows(c.get()) > 0);
		return c;
	}

	private static int rows(ChatActivity chat) {
		ListAdapter a = chat.getListView().getAdapter();
		// A list with no adapter yet counts as zero rows, which lets the wait in chat() poll
		// before the list is bound.
		return a == null ? 0 : a.getCount();
	}

	private static View row(ChatActivity chat, int i) {
		// Passing null as the convertView gives the adapter no view to recycle, so each call
		// builds a new row view from the current data.
		return chat.getListView().getAdapter().getView(i, null, chat.getListView());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Runs what the screens posted with a delay (the pull-down and load-more wait a second). */
	private static void later() {
		// Advances the paused main looper by 1100 ms, which runs tasks posted with a one-second
		// delay and leaves 100 ms of margin.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private static int rowWith(ChatActivity chat, String content) {
		for (int i = 0; i < rows(chat); i++) {
			// Compares each row's content text exactly; the first matching position wins.
			if (content.equals(text(row(chat, i), R.id.chat_comment))) {
				return i;
			}
		}
		// Returned when no row carries this content.
		return -1;
	}

	private static int resId(Drawable d) {
		// Robolectric records the resource id each drawable was loaded from, so icons can be
		// compared with R.drawable values.
		return shadowOf(d).getCreatedFromResId();
	}

	/** A post set up straight on the server by the logged-in user (image names as the Qiniu stand-in stores them). */
	private static void postOnServer(String json) throws Exception {
		// Both tokens are read at call time, so the caller must already be logged in for
		// USER_TOKEN to hold the user's token.
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("server_token", MyConstant.SERVER_TOKEN));
		p.add(new BasicNameValuePair("user_token", MyConstant.USER_TOKEN));
		// The JSON goes into the param field unchanged; callers must escape any quotes in it
		// themselves.
		p.add(new BasicNameValuePair("param", json));
		new HttpClientHelper().HttpPost(MyConstant.SEND_CARD, p);
	}

	/** 说吧 → 写 (logged in) → the post screen. */
	private static Chat_AddCard addCard(ChatActivity chat) {
		chat.findViewById(R.id.edit_card).performClick();
		return next(chat, Chat_AddCard.class);
	}

	/** A picture on the device, w × h pixels (the size tells the pictures apart once shown). */
	private static File photo(File dir, String name, int w, int h) throws Exception {
		// The mkdirs result is ignored because the folder may already exist from an earlier call.
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The blue channel follows the width, so 64- and 48-pixel-wide pictures also differ in
		// colour.
		b.eraseColor(Color.rgb(200, 120, w));
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Names ending in .png are encoded as PNG, all others as JPEG at quality 90; either
			// way the decoded picture stays w × h.
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** The camera folder under external storage, as on a device. */
	private static File camera() {
		return new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
	}

	/** 从相册选择 → the picker: opens the folder, ticks the pictures at these positions, 确定; the result goes back. */
	private static void pick(Chat_AddCard add, File folder, int... which) {
		add.findViewById(R.id.add_pc).performClick();
		// Takes the next activity the compose screen started for a result, which must be the
		// picture picker.
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(ImgFileListActivity.class.getName(), asked.intent.getComponent().getClassName());
		// Built from the very intent the compose screen sent, so the picker sees whatever extras
		// that screen put in it.
		ImgFileListActivity picker = Robolectric.buildActivity(ImgFileListActivity.class, asked.intent).setup().get();
		// A one-element array, because a lambda may only capture effectively final locals.
		int[] at = {-1};
		waitUntil(() -> {
			ListView folders = picker.findViewById(R.id.listView1);
			for (int i = 0; i < folders.getAdapter().getCount(); i++) {
				// Folder items are matched by absolute path; if several match, the last one wins.
				if (folder.getAbsolutePath().equals(folders.getAdapter().getItem(i))) {
					at[0] = i;
				}
			}
			return at[0] >= 0;
		});
		// Opening the folder fills the grid with that folder's pictures.
		shadowOf((ListView) picker.findViewById(R.id.listView1)).performItemClick(at[0]);
		GridView grid = picker.findViewById(R.id.gridView1);
		// Positions are ticked in the order given, which matters once the picker runs into its
		// limit.
		for (int i : which) {
			shadowOf(grid).performItemClick(i);
		}
		picker.findViewById(R.id.button1).performClick();
		assertTrue(picker.isFinishing());
		// The picker's result code and data are handed to the compose screen by hand, since no
		// activity stack links the two built activities.
		shadowOf(add).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** 拍照: the camera writes its picture to the file PhotoUtils named, then answers RESULT_OK. */
	private static void takePhoto(Chat_AddCard add) throws Exception {
		add.findViewById(R.id.add_simle).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// The compose screen must ask for the camera with request code 1.
		assertEquals(1, asked.requestCode);
		// The compose screen chose the output file through EXTRA_OUTPUT, so an 80×60 picture
		// written there is what it will find when it reads the result.
		File out = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo(out.getParentFile(), out.getName(), 80, 60);
		// No data intent is passed, because the picture is already in the output file.
		shadowOf(add).receiveResult(asked.intent, Activity.RESULT_OK, null);
	}

	private static String size(ImageView v) {
		Drawable d = v.getDrawable();
		// A missing or non-bitmap drawable gives "", so waits keep polling until a decoded picture
		// is set; a 64×48 bitmap gives "64x48".
		return d instanceof BitmapDrawable ? d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight() : "";
	}

	/** Waits until each cell of a post's picture grid shows its picture, of these sizes. */
	private static void shows(GridView grid, String... sizes) {
		// The grid must hold exactly as many cells as sizes given before any cell is checked.
		assertEquals(sizes.length, grid.getAdapter().getCount());
		for (int i = 0; i < sizes.length; i++) {
			// Each cell is built once, and the wait polls that same ImageView because its picture
			// arrives later.
			ImageView cell = grid.getAdapter().getView(i, null, grid).findViewById(R.id.img_pc);
			String want = sizes[i];
			waitUntil(() -> want.equals(size(cell)));
		}
	}

	private static String canAdd(Chat_AddCard add) {
		return ((TextView) add.findViewById(R.id.tv_can_add)).getText().toString();
	}

	private static int pictures(Chat_AddCard add) {
		return ((GridView) add.findViewById(R.id.grid_add_pic)).getAdapter().getCount();
	}

	private static void send(Chat_AddCard add, String text) {
		((EditText) add.findViewById(R.id.edit_say)).setText(text);
		// Clicking send right after setting the text means an empty string checks the screen's
		// validation.
		add.findViewById(R.id.send_json).performClick();
	}

	@Test
	public void browsesPagesLoadsMoreAndReloadsOnPullDown() {
		ChatActivity chat = chat().get();
		// The first page holds five posts.
		assertEquals(5, rows(chat));
		View first = row(chat, 0);
		assertTrue(text(first, R.id.use_name).length() > 0);
		assertTrue(text(first, R.id.edit_time).length() > 0);

		// reaching the end loads the next page, until an empty page says so
		for (int n = 0; n < 20 && !ALL_LOADED.equals(ShadowToast.getTextOfLatestToast()); n++) {
			int before = rows(chat);
			// Selecting the last row triggers load-more, whose one-second delay later() runs; the
			// wait then ends on new rows or on the end toast.
			chat.getListView().setSelection(before - 1);
			later();
			waitUntil(() -> rows(chat) > before || ALL_LOADED.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(ALL_LOADED, ShadowToast.getTextOfLatestToast());
		// Five rows from page one plus at least two more from later pages.
		assertTrue(rows(chat) >= 7);

		// seed post 3 by 小优 (a long avatar): three pictures, comments as name:content
		View cake = row(chat, rowWith(chat, "周末做了抹茶蛋糕，晒一下"));
		assertEquals("小优", text(cake, R.id.use_name));
		// the served avatar (200×100) in place of the boy picture, sampled down for its 48dp view
		waitUntil(() -> "100x50".equals(size(cake.findViewById(R.id.img_head))));
		// The sex badge still shows the man drawable even though the avatar came from the server.
		assertEquals(R.drawable.man, resId(((ImageView) cake.findViewById(R.id.img_sex)).getDrawable()));
		assertEquals("1990-09-15", text(cake, R.id.tv_age));
		assertEquals(3, ((GridView) cake.findViewById(R.id.grid_img)).getAdapter().getCount());
		ListView comments = cake.findViewById(R.id.lv_coment);
		assertEquals("小品:看起来好好吃", text(comments.getAdapter().getView(0, null, comments), R.id.item_content));
		assertEquals("老饕客:求配方", text(comments.getAdapter().getView(1, null, comments), R.id.item_content));
		// seed post 1 by 小品 (no avatar, sex 2): the girl picture and the woman badge
		View happy = row(chat, rowWith(chat, "第一次在优品优客抢到试吃，开心！"));
		assertEquals(R.drawable.girl, resId(((ImageView) happy.findViewById(R.id.img_head)).getDrawable()));
		assertEquals(R.drawable.women, resId(((ImageView) happy.findViewById(R.id.img_sex)).getDrawable()));
		assertEquals(1, ((GridView) happy.findViewById(R.id.grid_img)).getAdapter().getCount());

		// pulling down from the top reloads page 1
		chat.getListView().setSelection(0);
		later();
		View pull = chat.findViewById(R.id.main_pull_refresh_view);
		long t = SystemClock.uptimeMillis();
		// One gesture: DOWN at y=50, then MOVE events 40 px apart down to y=450, all stamped with
		// the same time t.
		for (int y = 0; y <= 400; y += 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 50 + y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 450, 0));
		later();
		// The reload replaces the list with page one's five rows again.
		waitUntil(() -> rows(chat) == 5);
		// and the next page loads again
		chat.getListView().setSelection(4);
		later();
		waitUntil(() -> rows(chat) > 5);
	}

	@Test
	public void readsAPostAndComments() throws Exception {
		logIn(USER, PASSWORD);
		ChatActivity chat = chat().get();
		// The first row's text is kept to check that the detail screen opens on the same post.
		String content = text(row(chat, 0), R.id.chat_comment);
		row(chat, 0).performClick();
		Chat_ComtenDetail detail = next(chat, Chat_ComtenDetail.class);
		ListView list = detail.findViewById(R.id.commnet_list);
		waitUntil(() -> list.getAdapter() != null);
		int count = list.getAdapter().getCount();
		// Row 0 of the detail list is the post itself; comments follow it.
		assertEquals(content, text(list.getAdapter().getView(0, null, list), R.id.content));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rlt_comment).getVisibility());

		// The nano-time suffix keeps this comment distinct from any left on the server by earlier
		// runs.
		String mine = "味道不错" + System.nanoTime();
		((EditText) detail.findViewById(R.id.edit_hide)).setText(mine);
		detail.findViewById(R.id.button_send).performClick();
		waitForToast("评论成功");
		assertEquals("", ((EditText) detail.findViewById(R.id.edit_hide)).getText().toString());
		// The new comment is added at position count, right after the existing rows.
		waitUntil(() -> list.getAdapter().getCount() == count + 1);
		View added = list.getAdapter().getView(count, null, list);
		assertEquals(mine, text(added, R.id.comment_content));
		assertEquals("小优", text(added, R.id.commtent_name));

		// a second comment: the rows shown stay readable while the list is fetched again
		ShadowToast.reset();
		((EditText) detail.findViewById(R.id.edit_hide)).setText(mine + "!");
		detail.findViewById(R.id.button_send).performClick();
		waitForToast("评论成功");
		// Read right after the second send, before the refreshed list grows, so the first comment
		// must still show while the list is fetched again.
		assertEquals(mine, text(list.getAdapter().getView(count, null, list), R.id.comment_content));
		waitUntil(() -> list.getAdapter().getCount() == count + 2);
	}

	@Test
	public void commentNeedsLoginAndTextAndAValidToken() throws Exception {
		ChatActivity chat = chat().get();
		row(chat, 0).performClick();
		Chat_ComtenDetail detail = next(chat, Chat_ComtenDetail.class);
		ListView list = detail.findViewById(R.id.commnet_list);
		waitUntil(() -> list.getAdapter() != null);
		EditText say = detail.findViewById(R.id.edit_hide);
		say.setText("好吃");
		// When logged out, each of the two send buttons leads to the login screen.
		for (int button : new int[] {R.id.button_send, R.id.btn_coment}) {
			detail.findViewById(button).performClick();
			next(detail, Login_Activity.class);
		}

		logIn(USER, PASSWORD);
		say.setText("");
		detail.findViewById(R.id.button_send).performClick();
		// Empty text is refused on the screen itself, so the toast is already there without
		// waiting.
		assertEquals("不可以不说话哟！", ShadowToast.getTextOfLatestToast());

		// An invalid user token makes the server refuse the comment, and the login toast is
		// expected.
		MyConstant.USER_TOKEN = "expired-token-0000";
		say.setText("好吃");
		detail.findViewById(R.id.btn_coment).performClick();
		waitForToast("请先登录");
	}

	@Test
	public void postsTextOnly() throws Exception {
		logIn(USER, PASSWORD);
		ActivityController<ChatActivity> c = chat();
		Chat_AddCard add = addCard(c.get());
		String text = "今天吃了什么" + System.nanoTime();
		send(add, text);
		waitForToast("发表成功");
		assertTrue(add.isFinishing());
		// Pausing and resuming the list screen reloads it, which puts the new post at row 0.
		c.pause().resume();
		waitUntil(() -> text.equals(text(row(c.get(), 0), R.id.chat_comment)));
		// A post without pictures hides its picture grid.
		assertEquals(View.GONE, row(c.get(), 0).findViewById(R.id.grid_img).getVisibility());
	}

	@Test
	public void postsPicturesFromThePickerAndTheCamera() throws Exception {
		logIn(USER, PASSWORD);
		photo(camera(), "a.jpg", 64, 48);
		photo(camera(), "b.png", 48, 64);
		ActivityController<ChatActivity> c = chat();
		Chat_AddCard add = addCard(c.get());
		pick(add, camera(), 0, 1);
		// Two of three picture slots are used, so one is left.
		assertEquals("还可以添加1张图片", canAdd(add));
		assertEquals(2, pictures(add));
		takePhoto(add);
		assertEquals("还可以添加0张图片", canAdd(add));
		assertEquals(3, pictures(add));

		String text = "晒图" + System.nanoTime();
		send(add, text);
		waitForToast("发表成功");
		c.pause().resume();
		waitUntil(() -> text.equals(text(row(c.get(), 0), R.id.chat_comment)));
		// Picker pictures keep their picking order and the camera photo comes last.
		shows(row(c.get(), 0).findViewById(R.id.grid_img), "64x48", "48x64", "80x60");
	}

	@Test
	public void aFailedSendPostsNothingAndCanBeSentAgain() throws Exception {
		logIn(USER, PASSWORD);
		// A folder of its own, so picker positions 0 and 1 are exactly these two pictures.
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Resend");
		photo(dir, "r1.jpg", 64, 48);
		photo(dir, "r2.png", 48, 64);
		ActivityController<ChatActivity> c = chat();
		Chat_AddCard add = addCard(c.get());
		pick(add, dir, 0, 1);
		String text = "重发" + System.nanoTime();

		// the Qiniu stand-in reads the server setting for each upload: here an address the stub answers with 404
		System.setProperty("youpin.server", MyConstant.BASE + "none/");
		try {
			ShadowToast.reset();
			send(add, text);
			// A second tap while the first send is still running must not start another send.
			add.findViewById(R.id.send_json).performClick(); // tapped twice: one send only
			waitForToast("网络异常，请稍后再试");
			// Waits up to 1.5 s for any second toast; a second send would show a second error
			// toast here.
			long end = System.currentTimeMillis() + 1500;
			waitUntil(() -> ShadowToast.shownToastCount() > 1 || System.currentTimeMillis() > end);
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			// Restored in finally, so later tests talk to the normal server even if an assertion
			// above fails.
			System.setProperty("youpin.server", MyConstant.BASE);
		}
		assertFalse(add.isFinishing());
		// The progress dialog is closed after the failed upload.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the first picture's upload is the one shown under way (and failed); the second never started
		GridView grid = add.findViewById(R.id.grid_add_pic);
		assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.shadow).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.shadow).getVisibility());

		// the pictures go up, but the server refuses the post: no success shown
		String token = MyConstant.USER_TOKEN;
		// An invalid user token makes the post request fail after the uploads, and the login toast
		// is expected.
		MyConstant.USER_TOKEN = "expired-token-0000";
		add.findViewById(R.id.send_json).performClick();
		waitForToast("请先登录");
		assertFalse(add.isFinishing());

		// With the real token back, the same screen sends successfully and the post shows both
		// pictures.
		MyConstant.USER_TOKEN = token;
		add.findViewById(R.id.send_json).performClick();
		waitForToast("发表成功");
		c.pause().resume();
		waitUntil(() -> text.equals(text(row(c.get(), 0), R.id.chat_comment)));
		shows(row(c.get(), 0).findViewById(R.id.grid_img), "64x48", "48x64");
	}

	@Test
	public void postScreenRules() throws Exception {
		ActivityController<ChatActivity> c = chat();
		c.get().findViewById(R.id.edit_card).performClick();
		// Logged out, the compose button leads to the login screen instead.
		next(c.get(), Login_Activity.class);

		logIn(USER, PASSWORD);
		photo(camera(), "a.jpg", 64, 48);
		photo(camera(), "b.jpg", 48, 64);
		Chat_AddCard add = addCard(c.get());
		send(add, "");
		assertEquals("内容不能为空哦", ShadowToast.getTextOfLatestToast());

		// the picker takes no more than what is left
		pick(add, camera(), 0);
		takePhoto(add);
		// With one slot left, ticking two pictures gives the limit toast and only one of them is
		// added, for three pictures in all.
		pick(add, camera(), 1, 0);
		assertEquals("最多只能选择1张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(3, pictures(add));
		assertEquals("还可以添加0张图片", canAdd(add));
		// Empties the queue of started-for-result intents, so the assertNull below sees only what
		// the next two clicks start.
		while (shadowOf(add).getNextStartedActivityForResult() != null) {
			// forget the screens started so far
		}
		ShadowToast.reset();
		add.findViewById(R.id.add_pc).performClick();
		assertEquals("最多上传三张图片哦", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		add.findViewById(R.id.add_simle).performClick();
		assertEquals("最多上传三张图片哦", ShadowToast.getTextOfLatestToast());
		// At the limit, neither button starts the picker or the camera.
		assertNull(shadowOf(add).getNextStartedActivityForResult());

		GridView grid = add.findViewById(R.id.grid_add_pic);
		// The list was a.jpg, the camera photo, then b.jpg, so deleting position 1 drops the 80×60
		// photo and leaves 64×48 and 48×64.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.img_del).performClick();
		assertEquals("还可以添加1张图片", canAdd(add));
		assertEquals(2, pictures(add));
		assertEquals("64x48", size(grid.getAdapter().getView(0, null, grid).findViewById(R.id.pc_layout)));
		assertEquals("48x64", size(grid.getAdapter().getView(1, null, grid).findViewById(R.id.pc_layout)));

		// pictures but no text: refused once the upload token is there; with text the two left are posted
		send(add, "");
		waitForToast("内容不能为空哦");
		send(add, "删掉一张" + System.nanoTime());
		waitForToast("发表成功");
		c.pause().resume();
		waitUntil(() -> text(row(c.get(), 0), R.id.chat_comment).startsWith("删掉一张"));
		shows(row(c.get(), 0).findViewById(R.id.grid_img), "64x48", "48x64");
	}

	@Test
	public void shareTogglesFlipIconsAndReportTheStandInError() throws Exception {
		logIn(USER, PASSWORD);
		Chat_AddCard add = addCard(chat().get());
		View sina = add.findViewById(R.id.sina), weixin = add.findViewById(R.id.weixin);
		((EditText) add.findViewById(R.id.edit_say)).setText("分享一下");
		// Turning on the first share target swaps its icon and leaves the other off; the share
		// attempt then fails with a toast.
		sina.performClick();
		assertEquals(R.drawable.sina, resId(sina.getBackground()));
		assertEquals(R.drawable.weixin1, resId(weixin.getBackground()));
		waitForToast("分享失败！");
		sina.performClick();
		assertEquals(R.drawable.sina1, resId(sina.getBackground()));

		ShadowToast.reset();
		weixin.performClick();
		assertEquals(R.drawable.weixin, resId(weixin.getBackground()));
		assertEquals(R.drawable.sina1, resId(sina.getBackground()));
		// Runs the delayed work; the second share target must show no toast at all.
		later();
		assertNull(ShadowToast.getTextOfLatestToast());
		weixin.performClick();
		assertEquals(R.drawable.weixin1, resId(weixin.getBackground()));
	}

	@Test
	public void viewsAPostsPictures() throws Exception {
		logIn(USER, PASSWORD);
		String text = "两张图" + System.nanoTime();
		// The post is created on the server before the list opens, so it is the first row on page
		// one.
		postOnServer("{\"content\":\"" + text + "\",\"image\":[\"view_a.jpg\",\"view_b.jpg\"]}");
		ChatActivity chat = chat().get();
		View row = row(chat, 0);
		assertEquals(text, text(row, R.id.chat_comment));
		GridView grid = row.findViewById(R.id.grid_img);
		// Tapping the second cell opens the pager over all of the post's pictures.
		grid.getAdapter().getView(1, null, grid).findViewById(R.id.img_pc).performClick();
		ImageViewPager pager = next(chat, ImageViewPager.class);
		ViewPager vp = pager.findViewById(R.id.viewpager);
		assertEquals(2, vp.getAdapter().getCount());
		// The first page shows a 200×100 picture once it has loaded.
		waitUntil(() -> vp.getChildCount() > 0 && "200x100".equals(size((ImageView) vp.getChildAt(0))));
		vp.setCurrentItem(1);
		assertEquals(1, vp.getCurrentItem());

		row.performClick();
		Chat_ComtenDetail detail = next(chat, Chat_ComtenDetail.class);
		ListView list = detail.findViewById(R.id.commnet_list);
		waitUntil(() -> list.getAdapter() != null);
		// The detail list's first row is the post, carrying the same two-picture grid, which also
		// opens the pager.
		GridView head = list.getAdapter().getView(0, null, list).findViewById(R.id.grid_img);
		assertEquals(2, head.getAdapter().getCount());
		head.getAdapter().getView(0, null, head).findViewById(R.id.img_pc).performClick();
		assertEquals(2, ((ViewPager) next(detail, ImageViewPager.class).findViewById(R.id.viewpager)).getAdapter().getCount());
	}
}
