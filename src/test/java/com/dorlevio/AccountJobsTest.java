/*
 * Drives the account screens against the server under Robolectric: login, registration, profile
 * completion with an avatar from a picked file or the camera followed by a crop, password reset by
 * SMS code, and phone confirmation. Small static helpers set field text and click views by id.
 * Navigation helpers chain from the main screen's 我的 tab to each form, and `next` obtains the
 * activity a click opened. Setup accounts come either through the UI (`register`) or straight over
 * HTTP (`registered`). Assertions read the shared static fields of `MyConstant`, such as
 * `USER_TOKEN` and `PHONE`, and the "login" SharedPreferences.
 */
package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorlevio.me.EditMessageActivity;
import com.dorlevio.me.MyActivity;
import com.dorlevio.registration.ChangeNewPassWord_Activity;
import com.dorlevio.registration.ConFirm_Activity;
import com.dorlevio.registration.ForGetPassWord_Activity;
import com.dorlevio.registration.Login_Activity;
import com.dorlevio.registration.RegEditMessageActivity;
import com.dorlevio.registration.Reg_Activity;
import com.dorlevio.registration.SetNewPassWord_Activity;
import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;
import com.dorlevio.youpinyouke.R;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends JobTest {
	/**
	 * Shared by `freshPhone`. It is unseeded, so each run draws different numbers.
	 */
	private static final Random RANDOM = new Random();

	/** A phone number no one has registered yet. */
	static String freshPhone() {
		// Prefix 1390 plus a seven-digit zero-padded draw gives eleven digits; a draw of 42 yields
		// 13900000042. A collision with an already registered number is possible but rare among
		// ten million values.
		return "1390" + String.format("%07d", RANDOM.nextInt(10000000));
	}

	/** Registers a phone through the server, as setup for the jobs that change a user's password. */
	static String registered(String psw) throws Exception {
		// Goes straight to `NEW_USER_REG` instead of the UI, so the reset tests start from an
		// account with a known password.
		String phone = freshPhone();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", phone));
		params.add(new BasicNameValuePair("psw", psw));
		// Checks the raw response for the literal JSON fragment rather than parsing it, so a
		// change in spacing or quoting would fail here.
		assertTrue(new HttpClientHelper().HttpPost(MyConstant.NEW_USER_REG, params).contains("\"is_success\":\"1\""));
		return phone;
	}

	/**
	 * The cast fails with ClassCastException if the id names a view that isn't an EditText; `text`
	 * below also accepts EditTexts, since they extend TextView.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** MainActivity → 我的 → 登录. */
	static Login_Activity loginScreen() {
		// Every login-based flow starts here, from a freshly started main screen, so no screen
		// carries over between helpers.
		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		click(me, R.id.btn_login);
		return next(me, Login_Activity.class);
	}

	/**
	 * Doesn't wait for the server; callers await the toast themselves.
	 */
	static void logInThere(Login_Activity login, String phone, String psw) {
		type(login, R.id.edit_userphone, phone);
		type(login, R.id.edit_password, psw);
		click(login, R.id.btn_login);
	}

	static Reg_Activity regScreen() {
		Login_Activity login = loginScreen();
		click(login, R.id.ln_reg);
		return next(login, Reg_Activity.class);
	}

	static void fillReg(Reg_Activity reg, String phone, String first, String second) {
		// The phone goes into `edit_confirm`; the button is clicked only after all three fields
		// are set.
		type(reg, R.id.edit_confirm, phone);
		type(reg, R.id.first_password, first);
		type(reg, R.id.second_password, second);
		click(reg, R.id.btn_reg);
	}

	/** Registers through Login's 注册 row and returns the profile screen it opens. */
	static RegEditMessageActivity register(String phone) {
		Reg_Activity reg = regScreen();
		// Both passwords are "abc123", which the register test later expects to find stored as
		// `psw`.
		fillReg(reg, phone, "abc123", "abc123");
		waitForToast("注册成功");
		return next(reg, RegEditMessageActivity.class);
	}

	@Test
	public void logIn() {
		Login_Activity login = loginScreen();
		// Relies on the server already holding 13800000002 with password 123456.
		logInThere(login, "13800000002", "123456");
		waitForToast("登录成功！");
		next(login, MainActivity.class);
		// A successful login must persist the user token, the server token and the phone in
		// "login" and mirror them in `MyConstant`.
		SharedPreferences prefs = login.getSharedPreferences("login", Activity.MODE_PRIVATE);
		assertTrue(MyConstant.USER_TOKEN.length() >= 10);
		assertEquals(MyConstant.USER_TOKEN, prefs.getString("user_token", null));
		assertEquals(MyConstant.SERVER_TOKEN, prefs.getString("server_token", null));
		assertEquals("13800000002", prefs.getString("user", null));
		assertEquals("13800000002", MyConstant.PHONE);
	}

	@Test
	public void logInRefusals() {
		Login_Activity login = loginScreen();
		// An empty password is refused locally, so its toast is already there without waiting.
		logInThere(login, "13800000002", "");
		assertEquals("账号或密码不能为空！", ShadowToast.getTextOfLatestToast());
		// A wrong password needs the server's answer. Afterwards no activity may start and
		// `USER_TOKEN` must still be empty.
		logInThere(login, "13800000002", "wrong");
		waitForToast("密码错误");
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", MyConstant.USER_TOKEN);
	}

	@Test
	public void register() {
		String phone = freshPhone();
		register(phone);
		// `register` returns only the profile screen, so the preferences are read through the
		// application context.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("login", Activity.MODE_PRIVATE);
		assertTrue(MyConstant.USER_TOKEN.length() >= 10);
		assertEquals(MyConstant.USER_TOKEN, prefs.getString("user_token", null));
		assertEquals(phone, prefs.getString("user", null));
		assertEquals("abc123", prefs.getString("psw", null));
		assertEquals(phone, MyConstant.PHONE);
	}

	@Test
	public void registerRefusals() {
		Reg_Activity reg = regScreen();
		// Ten digits fail the local phone check before any request.
		fillReg(reg, "1390000000", "abc123", "abc123");
		assertEquals("您输入的手机号码有误！", ShadowToast.getTextOfLatestToast());
		fillReg(reg, freshPhone(), "abc123", "abc124");
		assertEquals("你的密码不一致，请认真检查", ShadowToast.getTextOfLatestToast());
		// Empty passwords get the mismatch toast, not an emptiness one, and the test pins that
		// message.
		fillReg(reg, freshPhone(), "", "");
		assertEquals("你的密码不一致，请认真检查", ShadowToast.getTextOfLatestToast());
		// An already registered number passes the local checks and is refused by the server; no
		// next screen opens.
		fillReg(reg, "13800000002", "abc123", "abc123");
		waitForToast("该手机号已注册");
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** Picks row pos of the list dialog that focusing this field opens. */
	static void pick(Activity a, int field, int pos) {
		// Focusing the field opens the list dialog. Its rows can arrive later, so the helper waits
		// until row pos exists, then clicks a freshly built view for that row.
		a.findViewById(field).requestFocus();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
		waitUntil(() -> list.getAdapter().getCount() > pos);
		list.getAdapter().getView(pos, null, list).performClick();
	}

	@Test
	public void completeProfileAfterRegistering() throws Exception {
		RegEditMessageActivity edit = register(freshPhone());
		assertEquals("完善个人信息", text(edit, R.id.activity_tittle_tv));
		type(edit, R.id.edt_nickname, "小米粒");
		type(edit, R.id.edt_readname, "李小米");
		type(edit, R.id.edt_signature, "爱吃甜食");
		type(edit, R.id.detail_address, "文三路1号");
		click(edit, R.id.rid_girl);
		// The birth field opens a date dialog when focused.
		edit.findViewById(R.id.select_birth).requestFocus();
		AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) date.findViewById(R.id.dpPicker)).updateDate(1992, 2, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// `updateDate` takes a zero-based month, so 2 means March and the field reads 1992-03-05.
		// The wait for the dialog to close makes sure the positive button's handler has run.
		waitUntil(() -> !date.isShowing());
		assertEquals("1992-03-05", text(edit, R.id.select_birth));
		// Job row 1 and area row 0 come from server data, so their texts are captured and compared
		// after reloading instead of being hard-coded.
		pick(edit, R.id.edt_job, 1);
		pick(edit, R.id.select_adress, 0);
		String job = text(edit, R.id.edt_job), area = text(edit, R.id.select_adress);
		assertFalse(job.isEmpty() || area.isEmpty());

		// avatar: the Crop pick, then its crop screen
		click(edit, R.id.select_photo);
		// Choosing a photo must start a GET_CONTENT request. The test answers it with a file Uri
		// for a generated picture, which leads to the crop screen.
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = picture(new File(edit.getCacheDir(), "picked.png"));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(edit, picture);

		// Saving must show 保存成功 and return to the main screen.
		click(edit, R.id.send_json);
		waitForToast("保存成功");
		next(edit, MainActivity.class);

		// A newly started main screen has to reload every field from the server, which shows the
		// save reached it.
		MyActivity me = tab(startMain(), MainActivity.TAB_ME);
		waitUntil(() -> text(me, R.id.my_name).equals("小米粒"));
		click(me, R.id.to_editmsg_layout);
		EditMessageActivity profile = next(me, EditMessageActivity.class);
		waitUntil(() -> text(profile, R.id.edt_nickname).equals("小米粒"));
		assertEquals("李小米", text(profile, R.id.edt_readname));
		assertEquals("爱吃甜食", text(profile, R.id.edt_signature));
		assertEquals("1992-03-05", text(profile, R.id.select_birth));
		assertEquals(job, text(profile, R.id.edt_job));
		assertEquals(area, text(profile, R.id.select_adress));
		assertEquals("文三路1号", text(profile, R.id.detail_address));
		assertTrue(((RadioButton) profile.findViewById(R.id.rid_girl)).isChecked());
		ImageView head = (ImageView) profile.findViewById(R.id.img_userhead);
		// The stored avatar comes back as a bitmap 100 pixels wide.
		waitUntil(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 100);
	}

	static File picture(File file) throws Exception {
		// The parent directory is created because the camera's EXTRA_OUTPUT path may point into a
		// folder that doesn't exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// At 300×200 the picture isn't square, so a square result proves the crop changed its
			// shape.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Runs the crop screen that the profile screen started for this picture, and hands its result back. */
	static void crop(RegEditMessageActivity edit, File picture) {
		// Checks that the next started activity is the crop screen for this exact file Uri, then
		// runs it with that same intent.
		Intent cropIntent = shadowOf(edit).getNextStartedActivity();
		assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
		assertEquals(Uri.fromFile(picture), cropIntent.getData());
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
		// `performClick` returns true only once a click listener is attached, so the click is
		// retried until it is handled and the crop screen is finishing.
		waitUntil(() -> crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick() && crop.isFinishing());
		// Hands the crop's code and intent back to the profile screen as if the system returned
		// them; the avatar view must then show a square bitmap.
		shadowOf(edit).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		Bitmap head = ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.img_userhead)).getDrawable()).getBitmap();
		assertEquals(head.getWidth(), head.getHeight());
	}

	@Test
	public void avatarByCamera() throws Exception {
		RegEditMessageActivity edit = register(freshPhone());
		click(edit, R.id.take_picture);
		Intent camera = shadowOf(edit).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the "photo" to the path the app passed in EXTRA_OUTPUT. The result intent is null
		// because the camera delivers through that file.
		File shot = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		crop(edit, shot);
	}

	@Test
	public void avatarByTappingIt() throws Exception {
		RegEditMessageActivity edit = register(freshPhone());
		// Tapping the avatar image must start the same GET_CONTENT pick as the photo button.
		click(edit, R.id.img_userhead);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = picture(new File(edit.getCacheDir(), "picked.png"));
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		crop(edit, picture);
	}

	@Test
	public void completeProfileNeedsEveryField() {
		RegEditMessageActivity edit = register(freshPhone());
		type(edit, R.id.edt_nickname, "小米粒");
		// With only the nickname filled, saving is refused locally and nothing starts.
		click(edit, R.id.send_json);
		assertEquals("您还有信息没填写，要完善所有信息哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(edit).getNextStartedActivity());
	}

	/** Runs the action and returns the code of the SMS the server logs for the phone meanwhile. */
	static String smsCode(String phone, Runnable action) {
		// Tees standard output. Only println(String) is overridden, so it writes to the console
		// and the buffer, while other print calls reach only the buffer. The autoflush flag is
		// true.
		PrintStream old = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true) {
			@Override
			public void println(String x) {
				old.println(x);
				super.println(x);
			}
		});
		try {
			// Matches a line such as "SMS to 13900000042 (x): code 123456" and captures the six
			// digits. The phone's digits carry no regex meaning, so it is inserted unquoted.
			Pattern p = Pattern.compile("SMS to " + phone + " \\(\\w+\\): code (\\d{6})");
			// The action runs inside the capture, so the log line can't be written before the
			// buffer is in place.
			action.run();
			// A one-element array, because the lambda can only capture effectively final locals.
			// The assignment inside the condition stores the match, and its null check is always
			// true once find succeeds.
			String[] code = new String[1];
			waitUntil(() -> {
				Matcher m = p.matcher(log.toString());
				return m.find() && (code[0] = m.group(1)) != null;
			});
			return code[0];
		} finally {
			// Restores the real stream even when the wait fails.
			System.setOut(old);
		}
	}

	static ForGetPassWord_Activity forgetScreen() {
		Login_Activity login = loginScreen();
		click(login, R.id.forget);
		return next(login, ForGetPassWord_Activity.class);
	}

	@Test
	public void resetPassword() throws Exception {
		String phone = registered("old111");
		ForGetPassWord_Activity forget = forgetScreen();
		type(forget, R.id.edit_phone, phone);
		// The code is read from the log and typed in, exactly as a user would read it from the
		// SMS.
		String code = smsCode(phone, () -> click(forget, R.id.btn_getmsg));
		waitForToast("验证码已发送，请注意查收");
		type(forget, R.id.code, code);
		click(forget, R.id.btn_send);
		SetNewPassWord_Activity set = next(forget, SetNewPassWord_Activity.class);
		type(set, R.id.edit_password, "new222");
		type(set, R.id.edit_surepassword, "new222");
		click(set, R.id.btn_send);
		waitForToast("密码修改成功，请重新登录");
		// A successful reset reopens Login, where the new password must now work.
		Login_Activity login = next(set, Login_Activity.class);
		logInThere(login, phone, "new222");
		waitForToast("登录成功！");
		next(login, MainActivity.class);
	}

	@Test
	public void resetPasswordRefusals() throws Exception {
		ForGetPassWord_Activity forget = forgetScreen();
		// Ten digits are refused locally when requesting a code. The following submit, with a
		// five-digit code, gets the combined format toast.
		type(forget, R.id.edit_phone, "1380000000");
		click(forget, R.id.btn_getmsg);
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.code, "12345");
		click(forget, R.id.btn_send);
		assertEquals("请正确输入11位的手机号码和6位的验证码！", ShadowToast.getTextOfLatestToast());
		type(forget, R.id.edit_phone, freshPhone());
		click(forget, R.id.btn_getmsg);
		// An unregistered number is refused by the server. The button keeps its label 获取验证码, so no
		// countdown has started.
		waitForToast("该手机号尚未注册");
		assertEquals("获取验证码", text(forget, R.id.btn_getmsg));

		String phone = registered("old111");
		type(forget, R.id.edit_phone, phone);
		String code = smsCode(phone, () -> click(forget, R.id.btn_getmsg));
		waitForToast("验证码已发送，请注意查收");
		// Enters a code that surely differs from the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(forget, R.id.code, code.equals("000000") ? "111111" : "000000");
		click(forget, R.id.btn_send);
		// The code isn't checked at this step. The new-password screen opens anyway, and the
		// server rejects the code only on submit.
		SetNewPassWord_Activity set = next(forget, SetNewPassWord_Activity.class);
		type(set, R.id.edit_password, "new222");
		type(set, R.id.edit_surepassword, "new223");
		click(set, R.id.btn_send);
		// Mismatched and then empty passwords are refused locally before any request.
		assertEquals("您两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
		type(set, R.id.edit_password, "");
		type(set, R.id.edit_surepassword, "");
		click(set, R.id.btn_send);
		assertEquals("密码不可以为空", ShadowToast.getTextOfLatestToast());
		type(set, R.id.edit_password, "new222");
		type(set, R.id.edit_surepassword, "new222");
		click(set, R.id.btn_send);
		// The server refuses the wrong code, nothing opens, and the old password still logs in.
		waitForToast("验证码错误");
		assertNull(shadowOf(set).getNextStartedActivity());
		Login_Activity login = loginScreen();
		logInThere(login, phone, "old111");
		waitForToast("登录成功！");
	}

	static ConFirm_Activity confirmScreen() {
		// ConFirm_Activity is started directly by intent after the main screen, not reached
		// through the tabs.
		startMain();
		return start(new Intent(RuntimeEnvironment.getApplication(), ConFirm_Activity.class));
	}

	@Test
	public void confirmPhone() {
		String phone = freshPhone();
		ConFirm_Activity confirm = confirmScreen();
		type(confirm, R.id.edt_getphhone, phone);
		// Next must send a code, open Reg_Activity with the phone as the "mobile" extra, store it
		// in `MyConstant.PHONE` and finish the confirm screen.
		click(confirm, R.id.btn_next);
		waitForToast("验证码已发送，请注意查收");
		Reg_Activity reg = next(confirm, Reg_Activity.class);
		assertEquals(phone, MyConstant.PHONE);
		assertEquals(phone, reg.getIntent().getStringExtra("mobile"));
		assertTrue(confirm.isFinishing());
	}

	@Test
	public void confirmPhoneRefusesARegisteredOne() {
		ConFirm_Activity confirm = confirmScreen();
		type(confirm, R.id.edt_getphhone, "13800000002");
		click(confirm, R.id.btn_next);
		// A registered number is refused by the server and nothing opens.
		waitForToast("该手机号已注册");
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}

	@Test
	public void changeNewPasswordScreenClosesByItsBackRow() {
		ChangeNewPassWord_Activity a = start(new Intent(RuntimeEnvironment.getApplication(), ChangeNewPassWord_Activity.class));
		// This screen is only checked for closing through its back row.
		click(a, R.id.ln_back);
		assertTrue(a.isFinishing());
	}
}
