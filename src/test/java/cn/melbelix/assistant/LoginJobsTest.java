/*
 * Drives LoginActivity end to end against the local ApiServer. It covers email and password login,
 * input checks and the server's answers shown as tips, registration, the password reminder, and
 * automatic login from saved prefs. It also covers sign-in through WeChat, QQ and Weibo, driven by
 * static switches on their SDK classes, and the crash-report handler. The helpers go together:
 * open launches the screen and lets its start-up login finish, fill and click work the form, tip
 * waits for the answer popup and closes it, and assertStartsPjSip waits for the screen to finish.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melbelix.assistant.activity.LoginActivity;
import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.tencent.mm.auth.WXAuth;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends JobTestBase {

	@Test
	public void logInWithEmailAndPassword() {
		// Login is clicked once before anything is typed, then again after filling the form to
		// submit it.
		LoginActivity a = open(new Intent());
		click(a, R.id.login);
		fill(a, "alice@example.com", "alice123");
		click(a, R.id.login);
		assertStartsPjSip(a);
		// The SIP user is expected to be the part of the email before '@'.
		assertEquals("alice", app.ipxUser);
		assertEquals(app.ipxToken, prefs().getString("tokenCode", ""));
		assertFalse(app.ipxToken.isEmpty());
		assertEquals("1", prefs().getString("accountState", ""));
		assertEquals("800001", prefs().getString("cloudAccount", ""));
	}

	@Test
	public void refusesBadInputAndShowsServerAnswersAsTips() {
		LoginActivity a = open(new Intent());
		click(a, R.id.login);
		// Pair i must produce tips[i]. The first three fail before any request: no '@' in the
		// email, a 5-character password and a 19-character password. The 18-character password
		// passes those checks and gets the server's error answer instead.
		String[][] input = { { "alice.example.com", "alice123" }, { "alice@example.com", "12345" },
				{ "alice@example.com", "1234567890123456789" }, { "nobody@example.com", "123456" },
				{ "alice@example.com", "123456789012345678" }, { "alice@example", "alice123" } };
		int[] tips = { R.string.email_error, R.string.pwd_error, R.string.pwd_error, R.string.login_result_noreg,
				R.string.login_result_error, R.string.login_result_check };
		for (int i = 0; i < tips.length; i++) {
			fill(a, input[i][0], input[i][1]);
			click(a, R.id.login);
			assertEquals(input[i][0] + "/" + input[i][1], app.getString(tips[i]), tip());
		}
		// The proxy port is read per request, so the next click fails to connect and shows the
		// network-error tip.
		System.setProperty("http.proxyPort", "1");// server unreachable
		click(a, R.id.login);
		assertEquals(app.getString(R.string.login_result_neterror), tip());
		// A network failure leaves the login screen open for another try.
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerNewAccountThenExisted() {
		LoginActivity a = open(new Intent());
		click(a, R.id.register);
		fill(a, "carol@example.com", "carol123");
		click(a, R.id.register);
		// Registering the same account a second time gets the "existed" answer instead of a new
		// registration.
		assertEquals(app.getString(R.string.login_result_reg), tip());
		click(a, R.id.register);
		assertEquals(app.getString(R.string.login_result_existed), tip());
	}

	@Test
	public void forgottenPasswordSendsMail() {
		LoginActivity a = open(new Intent());
		click(a, R.id.login);
		// An empty password is allowed here because the reminder needs only the email.
		fill(a, "alice@example.com", "");
		click(a, R.id.forgot_pwd);
		assertEquals(app.getString(R.string.login_result_pwd), tip());
	}

	@Test
	public void autoLoginWithSavedAccount() {
		// A saved name and password, with no autologin flag stored, are enough for the screen to
		// log in by itself on start.
		prefs().edit().putString("reg_name", "alice@example.com").putString("reg_pwd", "alice123").commit();
		LoginActivity a = open(new Intent());
		later(500);
		assertStartsPjSip(a);
		assertEquals("alice", app.ipxUser);
	}

	@Test
	public void noAutoLoginWhenSwitchedOffOrLoggedOut() {
		prefs().edit().putString("reg_name", "alice@example.com").putString("reg_pwd", "alice123").commit();
		// The first round uses autologin=true in prefs with a logged-out intent. The second uses
		// autologin=false with a plain intent. Both must leave the screen idle.
		Intent loggedOut = new Intent().putExtra("autologin", false);
		for (boolean pref : new boolean[] { true, false }) {
			prefs().edit().putBoolean("autologin", pref).commit();
			LoginActivity a = open(pref ? loggedOut : new Intent());
			later(2000);
			// No waiting popup after two seconds means no login request was started.
			PopupWindow p = shadowOf(app).getLatestPopupWindow();
			assertFalse(p != null && p.isShowing());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void weChatQqWeiboRegisterThenLogInAutomatically() throws Exception {
		// A package named com.tencent.mm makes the package manager report WeChat as installed.
		// Without it, wx_login only shows the webchat_uninstall toast, as the next test checks.
		shadowOf(app.getPackageManager()).installPackage(wechat());
		// each twice: the second time third_reg answers "existed", and the service's own session lets the login on
		for (int i = 0; i < 2; i++)
			thirdLogin(R.id.wx_login, WXAuth.OPENID.toLowerCase());
		for (int i = 0; i < 2; i++)
			thirdLogin(R.id.qq_login, "qq" + Tencent.OPENID.toLowerCase());
		for (int i = 0; i < 2; i++)
			thirdLogin(R.id.weibo_login, "weibo" + WeiboAuth.UID);
	}

	@Test
	public void cancelsAndMissingWeChatShowToasts() throws Exception {
		LoginActivity a = open(new Intent());
		// These static switches make the next authorisation through that SDK report a cancel.
		WeiboAuth.cancel = true;
		click(a, R.id.weibo_login);
		assertEquals(app.getString(R.string.weibosdk_demo_toast_auth_canceled), ShadowToast.getTextOfLatestToast());
		Tencent.cancel = true;
		click(a, R.id.qq_login);
		assertEquals("qqlogin cancel", ShadowToast.getTextOfLatestToast());
		click(a, R.id.wx_login);
		assertEquals(app.getString(R.string.webchat_uninstall), ShadowToast.getTextOfLatestToast());
		shadowOf(app.getPackageManager()).installPackage(wechat());
		WXAuth.refuse = WXAuth.ERR_USER_CANCEL;
		click(a, R.id.wx_login);
		// The WeChat answer reaches the app through WXEntryActivity, which its request starts.
		// Launching it delivers the refusal and its toast.
		launchStarted(WXEntryActivity.class);
		assertEquals(app.getString(R.string.errcode_cancel), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void crashReportWrittenWhenCrashHandlerOn() throws Exception {
		// The default handler is JVM-wide, so the original is restored in finally even when an
		// assertion fails.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] got = new Throwable[1];
		Thread.UncaughtExceptionHandler previous = (t, e) -> got[0] = e;
		Thread.setDefaultUncaughtExceptionHandler(previous);
		try {
			// With errorDebug off, onCreate leaves the installed handler untouched, as the
			// assertSame below proves.
			app.onCreate();
			assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
			app.errorDebug = true;
			// With errorDebug on, onCreate installs a handler that writes a report and then passes
			// the throwable on to the handler it replaced; got[0] checks that hand-off.
			app.onCreate();
			// The report goes to external storage, so its state is set to mounted before the crash
			// is raised.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			RuntimeException crash = new RuntimeException("boom42");
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
			assertSame(crash, got[0]);
			File[] files = new File(Environment.getExternalStorageDirectory(), "crash").listFiles();
			assertEquals(1, files.length);
			assertTrue(files[0].getName().startsWith("crash-"));
			assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("boom42"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	/** Signs in through a service after logging out of the previous account; Android starts what the app asks for. */
	private void thirdLogin(int button, String uid) throws Exception {
		// The autologin=false extra keeps the saved account from logging in again, so every round
		// starts at the login screen.
		LoginActivity a = open(new Intent().putExtra("autologin", false));
		click(a, button);
		if (button == R.id.wx_login)
			launchStarted(WXEntryActivity.class);
		assertStartsPjSip(a);
		assertEquals(uid, prefs().getString("uid", ""));
		// autopwd is the last six characters of the uid. A uid ending in "abcdef", for example,
		// gives "abcdef".
		assertEquals(uid.substring(uid.length() - 6), prefs().getString("autopwd", ""));
		assertEquals(uid, app.ipxUser);
	}

	/** Opens the login screen; the automatic login of its start has run before the user types. */
	private LoginActivity open(Intent intent) {
		LoginActivity a = launch(LoginActivity.class, intent.setClass(app, LoginActivity.class)).get();
		// Gives the start-up login's delayed message time to fire. The wait below then lets its
		// waiting popup close.
		later(500);
		waitFor(() -> shadowOf(app).getLatestPopupWindow() == null || !shadowOf(app).getLatestPopupWindow().isShowing());
		return a;
	}

	private static void click(LoginActivity a, int id) {
		// performClick returns true only when a click listener is attached, so a button left
		// unwired fails here.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void fill(LoginActivity a, String email, String pwd) {
		((TextView) a.findViewById(R.id.login_email)).setText(email);
		((TextView) a.findViewById(R.id.login_pwd)).setText(pwd);
	}

	private void assertStartsPjSip(LoginActivity a) {
		// Success shows as LoginActivity finishing. The PjSip intent it started is taken from the
		// queue by the next line.
		waitFor(a::isFinishing);
		assertEquals(PjSip.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(prefs().getString("tokenCode", "").isEmpty());
	}

	/** The tip the login screen shows; the user then closes it with OK. */
	private String tip() {
		PopupWindow[] p = new PopupWindow[1];
		// Requiring ipx_sn skips the waiting popup shown during a request and matches only the
		// answer popup.
		waitFor(() -> (p[0] = shadowOf(app).getLatestPopupWindow()) != null && p[0].isShowing()
				&& p[0].getContentView().findViewById(R.id.ipx_sn) != null);
		View view = p[0].getContentView();
		// Closing with OK before returning means the next tip() does not find this popup still
		// showing. The text stays readable through the held view.
		view.findViewById(R.id.pop_ok).performClick();
		return ((TextView) view.findViewById(R.id.ipx_sn)).getText().toString();
	}

	private static PackageInfo wechat() {
		// Only the package name is set. That is what the installPackage calls need to make WeChat
		// count as present.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		return info;
	}
}
