/*
 * Tests PjSip, the main screen, together with SipService. The screen side covers ad rotation by
 * fling and by timer, entry rows locked for an inactive account, the loading line on MyOwnIPX
 * screens and the network-quality label rule. The service side covers the SIP stack's start-up log
 * lines and version broadcast, and the download and install of an update through DownloadManager.
 * Most tests log in first, then bind the service and launch PjSip. startMainThenService reverses
 * the service's creation order so the version answer arrives while the screen shows. FarEnd.speed
 * sets the values the network measurement reports, and FarEnd.account and FarEnd.header read what
 * the app sent.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PjSip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.pjsip.pjsua.FarEnd;
import org.pjsip.pjsua.pjsua;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

public class MainJobsTest extends JobTestBase {

	/**
	 * The service is bound before PjSip launches, so the screen's bindService connects at once.
	 */
	private PjSip startMain() {
		bindSipService();
		return launch(PjSip.class, new Intent(Intent.ACTION_MAIN).setClass(app, PjSip.class)).get();
	}

	private static void fling(PjSip main, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Only the X positions decide direction: 300 to 100 moves forward, 100 to 300 moves back.
		main.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0),
				MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 50, 0), -1000, 0);
	}

	private static void assertAd(PjSip main, int page) {
		// The checked dot must be the radio button at the same index as the shown page.
		assertEquals(page, ((ViewFlipper) main.findViewById(R.id.top_pic_animi)).getDisplayedChild());
		RadioGroup dots = (RadioGroup) main.findViewById(R.id.change_tips);
		assertEquals(dots.getChildAt(page).getId(), dots.getCheckedRadioButtonId());
	}

	@Test
	public void mainScreenShowsAdsEntriesAndNetworkQuality() throws Exception {
		login("alice@example.com", "alice123");
		// A delay of 20 with no loss should give the green label, matching the rule in
		// networkQualityRuleOfMainScreen.
		FarEnd.speed(20, 0);
		bindSipService();
		ActivityController<PjSip> screen = launch(PjSip.class, new Intent(Intent.ACTION_MAIN).setClass(app, PjSip.class));
		PjSip main = screen.get();
		TextView net = (TextView) main.findViewById(R.id.netspeed);
		waitFor(() -> net.getText().toString().equals(app.getString(R.string.net_speed_green)));
		// The registered SIP account should carry the email as display name, cloudAccount as user
		// and the login password.
		pjsua.Account acc = FarEnd.account(PJApplication.gl_accid);
		assertEquals("\"alice@example.com\"<sip:800001@203.0.113.10:8060>", acc.uri);
		assertEquals("800001", acc.user);
		assertEquals("alice123", acc.password);
		assertAd(main, 0);
		fling(main, 300, 100);
		assertAd(main, 1);
		// Back twice from page 1 gives 0 and then wraps to 2, the last of three pages.
		fling(main, 100, 300);
		fling(main, 100, 300);
		assertAd(main, 2);
		// Timed rotation is cyclic, so 30 s of fake time must land back on page 0.
		later(30000);
		assertAd(main, 0);
		ListView list = (ListView) main.findViewById(R.id.content_list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.GONE, main.findViewById(R.id.need_active_tips).getVisibility());
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.item_icon);
		assertEquals(R.drawable.main_person, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The first row opens MyOwnIPX with intent_from 0.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MyOwnIPX.class.getName(), next.getComponent().getClassName());
		assertEquals(0, next.getIntExtra("intent_from", -1));
		// the rotation ends with the screen
		screen.pause().stop().destroy();
		// The page stays unchanged through another 30 s, which shows the timer stopped with the
		// screen.
		later(30000);
		assertAd(main, 0);
	}

	/** Whether the user sees the view: shown, and no later sibling of it or of a parent, with a background, lies over it. */
	private static boolean seen(View v) {
		// Coverage counts only when a later, shown sibling with a background fully contains the
		// view's visible rectangle, checked at every ancestor level.
		Rect r = new Rect(), over = new Rect();
		if (!v.isShown() || !v.getGlobalVisibleRect(r))
			return false;
		for (View c = v; c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
			ViewGroup g = (ViewGroup) c.getParent();
			// Children after c are drawn over it, so only they can hide it.
			for (int i = g.indexOfChild(c) + 1; i < g.getChildCount(); i++) {
				View o = g.getChildAt(i);
				if (o.isShown() && o.getBackground() != null && o.getGlobalVisibleRect(over) && over.contains(r))
					return false;
			}
		}
		return true;
	}

	@Test
	public void loadingLineShowsOnlyWhileDevicesLoad() throws Exception {
		login("alice@example.com", "alice123");
		PjSip main = launchMain(new Intent(Intent.ACTION_MAIN));
		MyOwnIPX devices = openEntry(main, PjSip.IPXPERSION);
		// The loading line must be showing at about 500 ms once the extension list appears, and
		// gone after another second.
		later(500);
		View loading = devices.findViewById(R.id.loading_ipx);
		waitFor(() -> devices.findViewById(R.id.ipx_ext_list).isShown());
		assertTrue(seen(loading));
		later(1000);
		assertFalse(seen(loading));
		// The public and help screens and the top_edit screen must never show the loading line.
		MyOwnIPX[] others = { openEntry(main, PjSip.IPXPUBLIC), openEntry(main, PjSip.IPXHELP), null };
		main.findViewById(R.id.top_edit).performClick();
		others[2] = launchNext();
		for (MyOwnIPX a : others) {
			// The waiting popup can overlap the screen, so it must close before visibility is
			// judged.
			waitFor(() -> popup() == null);
			// The screen's title is the failure message, naming which screen showed the line.
			assertFalse(((TextView) a.findViewById(R.id.title_text)).getText() + "", seen(a.findViewById(R.id.loading_ipx)));
		}
	}

	@Test
	public void inactiveAccountLocksDeviceAndPublicEntries() throws Exception {
		// Bob's login leaves the account state that makes the main screen show need_active_tips.
		login("bob@example.com", "bob12345");
		PjSip main = startMain();
		ListView list = (ListView) main.findViewById(R.id.content_list);
		assertEquals(View.VISIBLE, main.findViewById(R.id.need_active_tips).getVisibility());
		for (int row = 0; row < 3; row++) {
			View item = list.getChildAt(row);
			ImageView icon = (ImageView) item.findViewById(R.id.item_icon);
			// Rows 0 and 1 must show the lock icon and a grey name and start nothing when tapped.
			// Row 2 must still open.
			assertEquals(row < 2, shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.main_lock);
			assertEquals(row < 2, ((TextView) item.findViewById(R.id.item_name)).getCurrentTextColor() == app.getColor(R.color.lighter_gray));
			list.performItemClick(item, row, row);
			assertEquals(row < 2, shadowOf(app).getNextStartedActivity() == null);
		}
	}

	@Test
	public void sipServiceStartsStackAndChecksVersion() {
		bindSipService();
		List<String> log = new ArrayList<String>();
		// Collects every message logged under the SipService tag during binding.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SipService"))
			log.add(item.msg);
		assertTrue(log.toString(), log.containsAll(Arrays.asList("sip init success", "udp transport created", "sip started-1")));
		// The version check answers asynchronously. Its first broadcast is the one checked.
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		Intent version = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(PJBTMessage.ACION_NEW_VERSION, version.getAction());
		// With the server's default version the answer is true. sameVersionShowsNoDialog sets
		// version 1 to get the opposite.
		assertTrue(version.getBooleanExtra("hasNewVersion", false));
	}

	/** Android's order for BIND_AUTO_CREATE: PjSip shows and binds, then the service is created. */
	private PjSip startMainThenService() {
		// The service is built without create, so its binder exists for PjSip's bind. create runs
		// after the launch, as BIND_AUTO_CREATE would, so the version broadcast arrives while
		// PjSip is showing.
		Intent intent = new Intent(app, SipService.class);
		ServiceController<SipService> service = Robolectric.buildService(SipService.class, intent);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, SipService.class), service.get().onBind(intent));
		PjSip main = launch(PjSip.class, new Intent(Intent.ACTION_MAIN).setClass(app, PjSip.class)).get();
		service.create();
		return main;
	}

	@Test
	public void newVersionIsDownloadedAndInstalled() throws Exception {
		login("alice@example.com", "alice123");
		startMainThenService();
		waitFor(() -> popupText() != null && popupText().contains(app.getString(R.string.new_version)));
		// Accepting the dialog queues the APK in DownloadManager.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_ok).performClick();
		DownloadManager downloads = (DownloadManager) app.getSystemService(DownloadManager.class);
		Cursor queued = downloads.query(new DownloadManager.Query());
		assertTrue(queued.moveToFirst());
		assertTrue(queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)).startsWith("http://update-server.example/app/client.apk?"));
		long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
		// a failed download opens no installer
		shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(complete);
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must view the downloaded file named VoCloud.apk with the
		// package-archive type.
		assertTrue(install.getData().getPath().endsWith("/VoCloud.apk"));
	}

	@Test
	public void sameVersionShowsNoDialog() throws Exception {
		login("alice@example.com", "alice123");
		// Version 1 makes the server report no newer version.
		server.setVersion(1);
		startMainThenService();
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		// Idling delivers the broadcast to PjSip before the absence of a popup is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popupText());
	}

	@Test
	public void networkQualityRuleOfMainScreen() throws Exception {
		login("alice@example.com", "alice123");
		PjSip main = startMain();
		TextView net = (TextView) main.findViewById(R.id.netspeed);
		// delay in the tens and up, loss in the units; loss 1 or 2-5 matters only below a delay of 100
		int[] results = { 790, 800, 1490, 1500, 2490, 2500, 501, 502, 506, 1002 };
		int[] texts = { R.string.net_speed_green, R.string.net_speed_qing, R.string.net_speed_qing,
				R.string.net_speed_orange, R.string.net_speed_orange, R.string.net_speed_red, R.string.net_speed_qing,
				R.string.net_speed_red, R.string.net_speed_green, R.string.net_speed_qing };
		for (int i = 0; i < results.length; i++) {
			main.refreshNetSpeedView(results[i]);
			assertEquals(results[i] + "", app.getString(texts[i]), net.getText().toString());
		}
	}
}
