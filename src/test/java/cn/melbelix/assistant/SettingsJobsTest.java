/*
 * Robolectric tests of the settings screen MyOwnIPX, its help page and a few utilities.
 * openSettings signs in, launches PjSip, clicks its top_edit button and launches the activity that
 * click started. It keeps PjSip in main and the click's intent in settings. The log-out step needs
 * both to hand MyOwnIPX's result back to PjSip as the answer to exactly that start. Tips are found
 * with waitForTip, which polls until a popup belonging to the given activity contains the expected
 * string.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.melbelix.assistant.activity.LoginActivity;
import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.tools.PlayGifUtil;
import cn.melbelix.assistant.tools.ReceiverG729;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class SettingsJobsTest extends JobTestBase {

	/**
	 * The PjSip that opened settings; the log-out step checks that it finishes and feeds it the
	 * settings result.
	 */
	private PjSip main;
	private Intent settings;

	private MyOwnIPX openSettings(String email, String pwd) throws Exception {
		login(email, pwd);
		main = launchMain(new Intent(Intent.ACTION_MAIN));
		main.findViewById(R.id.top_edit).performClick();
		// Taken off the shadow's queue of started activities and kept, because the log-out step
		// answers this intent with receiveResult.
		settings = shadowOf(app).getNextStartedActivity();
		return launch(MyOwnIPX.class, settings).get();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is the last in the list; with none sent, get(-1) throws
		// IndexOutOfBoundsException.
		return sent.get(sent.size() - 1);
	}

	/** Waits for a tip of the activity's own (PjSip shows the new version too) holding the text. */
	private void waitForTip(Activity a, int text) {
		// Comparing getContext with the activity is what separates its tip from PjSip's; contains
		// also accepts a tip whose text only includes the string.
		waitFor(() -> popup() != null && popup().getContext() == a && popupText().contains(a.getString(text)));
	}

	@Test
	public void settingsSwitchesVersionUpdateBuyShareAndLogOut() throws Exception {
		// With version 1 on the server the update check below reports the last version; version 2
		// is set later for the new-version case.
		server.setVersion(1);
		MyOwnIPX a = openSettings("alice@example.com", "alice123");
		// version_copy shows "v1.0" directly followed by the buit_date string, with no separator.
		assertEquals("v1.0" + a.getString(R.string.buit_date), ((TextView) a.findViewById(R.id.version_copy)).getText());
		assertEquals(View.GONE, a.findViewById(R.id.reactive).getVisibility());// alice is active
		// One click per box toggles each from its default: the first three go from on to off,
		// shortcut and refuse-phone from off to on.
		for (int id : new int[] { R.id.auto_login_cb, R.id.remenber_pwd_cb, R.id.checke_net_cb, R.id.create_short_cut,
				R.id.refuse_phone })
			a.findViewById(id).performClick();
		// Each getBoolean default is the opposite of the expected value, so a key the click never
		// wrote makes the assertion fail.
		assertFalse(prefs().getBoolean("autologin", true));
		assertFalse(prefs().getBoolean("ispwdremenber", true));
		// Net checking must be off both in the stored preference and in the app's gl_net_check
		// flag.
		assertFalse(prefs().getBoolean("isnetdetection", true) || app.gl_net_check);
		assertTrue(prefs().getBoolean("hasshortcut", false));
		// The shortcut toggle was the last box clicked that sends a broadcast, so its launcher
		// broadcast is the newest one.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastBroadcast().getAction());
		assertTrue(prefs().getBoolean("refusephone", false) && app.gl_refuse_phone);
		// A second click on the shortcut box removes the shortcut with the matching uninstall
		// broadcast.
		a.findViewById(R.id.create_short_cut).performClick();
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", lastBroadcast().getAction());
		a.findViewById(R.id.soft_update).performClick();
		waitForTip(a, R.string.last_version);
		// The tip is closed before the server moves to version 2 and the check is run again.
		popup().findViewById(R.id.pop_ok).performClick();
		server.setVersion(2);
		a.findViewById(R.id.soft_update).performClick();
		waitForTip(a, R.string.new_version);
		a.findViewById(R.id.buy_temp).performClick();
		Intent buy = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals("http://callhub.example/buy/", buy.getDataString());
		a.findViewById(R.id.share_content).performClick();
		// The started intent only wraps the share intent in EXTRA_INTENT, as a chooser does, so
		// the text is read from the inner intent.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(a.getString(R.string.share_friends_content, "http://callhub.example"),
				share.getStringExtra(Intent.EXTRA_TEXT));
		a.findViewById(R.id.quit).performClick();
		assertTrue(a.isFinishing());
		// Robolectric does not pass a finished activity's result back by itself. receiveResult
		// gives PjSip the result code and intent of MyOwnIPX as the answer to the settings intent.
		// The assertions below expect that answer to make PjSip start LoginActivity and finish.
		shadowOf(main).receiveResult(settings, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertFalse(login.getBooleanExtra("autologin", true));
		assertTrue(main.isFinishing());
		// remember password is off: the form shows the e-mail and no password
		LoginActivity form = launch(LoginActivity.class, login).get();
		form.findViewById(R.id.login).performClick();
		assertEquals("alice@example.com", ((TextView) form.findViewById(R.id.login_email)).getText().toString());
		assertEquals("", ((TextView) form.findViewById(R.id.login_pwd)).getText().toString());
	}

	@Test
	public void reactivationMailOfferedToInactiveAccount() throws Exception {
		// For bob the reactive row is VISIBLE, unlike alice's settings in the test above, where it
		// is GONE.
		MyOwnIPX a = openSettings("bob@example.com", "bob12345");
		View reactive = a.findViewById(R.id.reactive);
		assertEquals(View.VISIBLE, reactive.getVisibility());
		reactive.performClick();
		// The click is answered with a tip holding the login_result_pwd text on the settings
		// screen itself.
		waitForTip(a, R.string.login_result_pwd);
	}

	@Test
	public void helpPagesShowTheirThreeImages() throws Exception {
		login("alice@example.com", "alice123");
		// Opened through PjSip's IPXHELP entry, MyOwnIPX shows the help page, titled with title3,
		// instead of the settings.
		MyOwnIPX a = openEntry(launchMain(new Intent(Intent.ACTION_MAIN)), PjSip.IPXHELP);
		assertEquals(a.getString(R.string.title3), ((TextView) a.findViewById(R.id.title_text)).getText());
		LinearLayout help = a.findViewById(R.id.help_content);
		int[] images = { R.drawable.help_info_public, R.drawable.help_info_add, R.drawable.help_info };
		// help_content must hold exactly the three images, in this order; getCreatedFromResId
		// gives the drawable resource each ImageView was set from.
		assertEquals(images.length, help.getChildCount());
		for (int i = 0; i < images.length; i++)
			assertEquals(images[i], shadowOf(((ImageView) help.getChildAt(i)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void utilitiesGifReceiverAndApacheGet() throws Exception {
		ImageView bird = new ImageView(app);
		PlayGifUtil gif = new PlayGifUtil(app, bird);
		gif.startGif();
		// The GIF's frame reaches the ImageView asynchronously, so the test polls for a drawable
		// instead of checking at once.
		waitFor(() -> bird.getDrawable() != null);
		gif.stopGif();
		// played again after a stop, on a new thread
		bird.setImageDrawable(null);
		gif.startGif();
		waitFor(() -> bird.getDrawable() != null);
		gif.stopGif();
		// An explicit intent for ReceiverG729; it is delivered after sendBroadcast returns, hence
		// the wait for its single log entry under the tag G729.
		app.sendBroadcast(new Intent(app, ReceiverG729.class));
		waitFor(() -> ShadowLog.getLogsForTag("G729").size() == 1);
		assertEquals("启用G729", ShadowLog.getLogsForTag("G729").get(0).msg);
		// Through the proxy setting, as Android's Apache client does.
		assertEquals("2", new HttpUtil(app).httpGetUrl("http://update-server.example/app/ver.txt"));
	}
}
