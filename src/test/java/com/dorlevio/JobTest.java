package com.dorlevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorlevio.tool.HttpClientHelper;
import com.dorlevio.tool.MyConstant;
import com.dorlevio.youpinyouke.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Runs a job as a user reaches it: MainActivity first, then the screens its tabs and clicks start, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
	/** Seed users of stubs/server/seed.json. */
	protected static final String USER = "13800000001", PASSWORD = "123456";

	@BeforeClass
	public static void startServer() {
		StubServer.ensureStarted();
	}

	@Before
	public void loggedOut() {
		MyConstant.USER_TOKEN = "";
		MyConstant.SERVER_TOKEN = "";
		MyConstant.PHONE = "";
		MyConstant.NEW_TRYEAT = "0";
	}

	/** Idles the main looper until the condition holds, while the app's threads talk to the server. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the screen");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(String text) {
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the screen that a tab of MainActivity holds (Robolectric records the tab's intent and starts no child). */
	public static <T extends Activity> T tab(MainActivity main, String tag) {
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		return start(intent);
	}

	/** Starts the screen that the last click on this screen asked for, and checks which one it is. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return start(intent);
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Posts to the server as the logged-in user (setting up state); fields as name, value pairs. */
	protected static JSONObject post(String url, String... kv) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("server_token", MyConstant.SERVER_TOKEN));
		params.add(new BasicNameValuePair("user_token", MyConstant.USER_TOKEN));
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return new JSONObject(new HttpClientHelper().HttpPost(url, params));
	}

	/** Registers a new user through the server and logs it in, so its own data starts empty; returns the phone. */
	protected static String newUser() throws Exception {
		String phone = "139" + String.format("%08d", (long) (Math.random() * 1e8));
		assertEquals("1", post(MyConstant.NEW_USER_REG, "mobile", phone, "psw", "pw1234").getString("is_success"));
		logIn(phone, "pw1234");
		return phone;
	}

	/** Logs the seed user in as Login_Activity leaves it: tokens in MyConstant and in the "login" preferences. */
	protected static void logIn(String phone, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_name", phone));
		params.add(new BasicNameValuePair("user_psw", password));
		JSONObject answer = new JSONObject(new HttpClientHelper().HttpPost(MyConstant.USER_LOGIN, params));
		MyConstant.USER_TOKEN = answer.getString("user_token");
		MyConstant.SERVER_TOKEN = answer.getString("server_token");
		MyConstant.PHONE = phone;
		RuntimeEnvironment.getApplication().getSharedPreferences("login", Activity.MODE_PRIVATE).edit()
				.putString("user_token", MyConstant.USER_TOKEN).putString("server_token", MyConstant.SERVER_TOKEN)
				.putString("user", phone).putString("psw", password).commit();
	}
}
