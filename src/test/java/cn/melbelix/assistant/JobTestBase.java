/*
 * Sets up the shared Robolectric setting for the job tests. Before each test it starts an
 * ApiServer on a free port and points the JVM's HTTP proxy properties at it, so the app's plain
 * HTTP requests reach that server; after the test it stops the server. The helpers drive the main
 * looper in two ways: waitFor polls with real sleeps so background threads can finish, and later
 * advances the fake clock to fire delayed messages. Others bind SipService as Android would, take
 * activities through their lifecycle and read popup windows. A test usually calls login first so
 * the prefs hold a token, then launchMain, then openEntry.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.server.ApiServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for the job tests: the replacement servers and the service binding. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	/**
	 * Started fresh for each test in startHost. Tests may reconfigure it, as with setVersion,
	 * before launching screens.
	 */
	protected ApiServer server;
	protected PJApplication app;

	@Before
	public void startHost() throws Exception {
		// Port 0 lets the server pick any free port, which server.port() then reports for the
		// proxy setting.
		server = ApiServer.start(0);
		// These are JVM-wide system properties that every plain HTTP request reads. A test that
		// rewrites the port sends all its later requests there, until startHost sets them again
		// for the next test.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = (PJApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(BooleanSupplier condition) {
		// 250 rounds with a 20 ms sleep give background threads about five seconds of real time
		// before the test fails.
		for (int i = 0; i < 250; i++) {
			// Idling before the check lets results that worker threads posted to the main looper
			// run first.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	/**
	 * The "loginfo" file is where login writes the account and token that the screens read.
	 */
	protected SharedPreferences prefs() {
		return app.getSharedPreferences("loginfo", Context.MODE_PRIVATE);
	}

	/** Creates SipService and hands its binder to bindService, as Android does. */
	protected SipService bindSipService() {
		Intent intent = new Intent(app, SipService.class);
		// The service is created, so onCreate has run, before its binder is registered for the
		// intent.
		SipService service = Robolectric.buildService(SipService.class, intent).create().get();
		// Once registered, a bindService call from app code with an equal intent connects to this
		// instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, SipService.class), service.onBind(intent));
		return service;
	}

	/** Runs the main looper through the given time, firing delayed messages. */
	protected static void later(long ms) {
		// Advances the shadow clock by ms and runs every message that falls due in that span. With
		// 0, it runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger's tap on the middle of the view, through its window: misses a view that is off screen or covered. */
	protected static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Centre in window coordinates. For example, a 200x60 view placed at (40, 100) is tapped
		// at (140, 130).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Dispatching from the root view lets real hit-testing pick the target, which is why a
		// covered or off-screen view is missed.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the touch handling posted to the looper, such as the click that follows
		// ACTION_UP.
		later(0);
	}

	/** Leaves the prefs a login through the replacement server leaves (LoginActivity.GetLoginResult). */
	protected void login(String email, String pwd) throws IOException {
		// The reply is split on '&'. Fields 2, 3 and 4 become tokenCode, accountState and
		// cloudAccount, so a reply with fewer than five fields throws
		// ArrayIndexOutOfBoundsException here.
		String[] r = new HttpUtil().login(email, pwd).split("&");
		prefs().edit().putString("reg_name", email).putString("reg_pwd", pwd).putString("tokenCode", r[2])
				.putString("accountState", r[3]).putString("cloudAccount", r[4]).commit();
	}

	/** Starts an activity as Android does (see StartApp): one that finishes in onCreate is not resumed. */
	protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
		// An activity that calls finish in onCreate stops after create. Taking it further would
		// run lifecycle steps Android skips for it.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return controller;
	}

	/** Starts the activity the app asked for last. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T launchNext() throws ClassNotFoundException {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// launched only once.
		Intent next = shadowOf(app).getNextStartedActivity();
		return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next).get();
	}

	/** Launches the activity the app started last, which must be of the given type. */
	protected <T extends Activity> ActivityController<T> launchStarted(Class<T> type) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return launch(type, next);
	}

	/** Starts PjSip with the intent, SipService bound, once the service's version check has answered. */
	protected PjSip launchMain(Intent intent) {
		// A one-element array lets the anonymous receiver set a flag that the lambda below reads.
		boolean[] checked = { false };
		// The receiver is registered before the service is bound and created, so the version
		// broadcast cannot go out before anyone listens.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				checked[0] = true;
			}
		}, new IntentFilter(PJBTMessage.ACION_NEW_VERSION));
		bindSipService();
		PjSip main = launch(PjSip.class, intent.setClass(app, PjSip.class)).get();
		// PjSip is returned only after the version check answered, so later steps don't race its
		// dialog.
		waitFor(() -> checked[0]);
		return main;
	}

	/** Taps the row of PjSip's entry list and starts what it asks for. */
	protected <T extends Activity> T openEntry(PjSip main, int position) throws ClassNotFoundException {
		((ListView) main.findViewById(R.id.content_list)).performItemClick(null, position, position);
		// The row click records a started intent, which launchNext takes and brings up.
		return launchNext();
	}

	/** The content of the latest popup window while it shows, else null. */
	protected View popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// A popup that was dismissed stays the latest window, so isShowing separates a closed
		// popup from one still on screen.
		return popup == null || !popup.isShowing() ? null : popup.getContentView();
	}

	/** The visible texts of the latest popup window while it shows, else null. */
	protected String popupText() {
		return popup() == null ? null : texts(popup());
	}

	/**
	 * Walks the tree depth-first and adds "|" after each visible TextView. For example, a title
	 * "A" above buttons "OK" and "Cancel" gives "A|OK|Cancel|".
	 */
	private static String texts(View view) {
		String s = "";
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView)
			s = ((TextView) view).getText() + "|";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			s += texts(((ViewGroup) view).getChildAt(i));
		return s;
	}
}
