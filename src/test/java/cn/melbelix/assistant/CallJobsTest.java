/*
 * Drives whole call flows through the app under Robolectric. Each test logs in as alice, binds
 * SipService and opens a PjSip entry into MyOwnIPX. It then plays the far end with FarEnd and
 * checks screen titles, SIP status codes, relayed broadcasts, audio routing, vibration,
 * notifications and window brightness. The later and waitFor calls from JobTestBase pace each
 * step, so the order of waits matters as much as the taps.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.audiofx.Visualizer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.melbelix.assistant.activity.HangupPhoneCall;
import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.tools.MusicEnergy;

import java.util.Arrays;

import org.junit.Test;
import org.pjsip.pjsua.FarEnd;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CallJobsTest extends JobTestBase {

	/**
	 * A caller contact in the "name"<sip:user@host:port> form that SipUri parses; every incoming
	 * call in these tests uses it.
	 */
	private static final String BOB = "\"bob\"<sip:800002@203.0.113.10:8060>";
	private PjSip main;
	private SipService service;

	/** Alice's main screen with the service bound, then the entry in the given row opened. */
	private ActivityController<MyOwnIPX> openEntry(int row) throws Exception {
		login("alice@example.com", "alice123");
		service = bindSipService();
		// the service's version check is done before a screen listens for it
		waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
		main = launch(PjSip.class, new Intent(Intent.ACTION_MAIN).setClass(app, PjSip.class)).get();
		ListView list = (ListView) main.findViewById(R.id.content_list);
		// The row picks which MyOwnIPX screen opens: row 0 gives the device screen and row 2 the
		// screen that answers calls.
		list.performItemClick(list.getChildAt(row), row, row);
		return launchStarted(MyOwnIPX.class);
	}

	private static String text(MyOwnIPX ipx, int id) {
		return ((TextView) ipx.findViewById(id)).getText().toString();
	}

	/** Taps the extension in the given row of the device's list once it is loaded and the wait tip gone. */
	private void tapExtension(MyOwnIPX ipx, int row) {
		ListView exts = (ListView) ipx.findViewById(R.id.ipx_ext_list);
		// Position 0 of this list is the pull-to-refresh header, so row 1 is the first extension.
		// Row 2 therefore dials 8002 and row 1 dials 8001.
		waitFor(() -> exts.getChildCount() > row);
		later(1000);
		exts.performItemClick(exts.getChildAt(row), row, row);
		later(0);
	}

	@Test
	public void callAnExtension() throws Exception {
		// With these far-end figures the speed label is green and the call goes through;
		// badNetworkRefusesCallWhileCheckingIsOn uses 300 to get red.
		FarEnd.speed(20, 0);
		MyOwnIPX ipx = openEntry(0).get();
		later(500);
		tapExtension(ipx, 2);
		assertEquals(app.getString(R.string.dialing), text(ipx, R.id.title_text));
		waitFor(() -> app.gl_callid != -1);
		int call = app.gl_callid;
		assertEquals("8002", FarEnd.header(call, "cloud-ext"));
		pjsua_call_info info = new pjsua_call_info();
		pjsua.call_get_info(call, info);
		// The tapped extension travels in the cloud-ext header, while the request URI carries the
		// device part. E933 is Office's code 1A2B read in base 36 (59699) and written in hex.
		assertEquals("<sip:##E933@203.0.113.10:8060>", info.getRemote_info().getPtr());
		assertEquals(app.getString(R.string.dial_session), text(ipx, R.id.call_name_ext));
		assertEquals(app.getString(R.string.net_speed_green), text(ipx, R.id.netspeed));
		// Each far-end step is followed by later(0) so that the relayed state reaches the screen
		// before its title is read. Ringing, progress and answer each give their own title.
		FarEnd.ringing(call);
		later(0);
		assertEquals(app.getString(R.string.ring), text(ipx, R.id.title_text));
		FarEnd.progress(call);
		later(0);
		assertEquals(app.getString(R.string.ring_183), text(ipx, R.id.title_text));
		FarEnd.answer(call);
		later(0);
		assertEquals(app.getString(R.string.incalling), text(ipx, R.id.title_text));
		// After later(65000) the call timer must reach 00:01:05.
		later(65000);
		waitFor(() -> text(ipx, R.id.call_info_ext).equals("00:01:05"));
		AudioManager audio = (AudioManager) app.getSystemService(AudioManager.class);
		// The speaker starts off; one tap routes audio to it and shows a toast naming the mode.
		assertFalse(audio.isSpeakerphoneOn());
		tap(ipx.findViewById(R.id.speaker_contrl));
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(app.getString(R.string.session_mod_speaker), ShadowToast.getTextOfLatestToast());
		tap(ipx.findViewById(R.id.refuse_bt));// 结束, below the visualiser
		// Hanging up an answered call leaves the far end with 200 OK, resets gl_callid to -1 and
		// brings the extension list back under title0.
		assertEquals(pjsip_status_code.PJSIP_SC_OK, FarEnd.status(call));
		assertEquals(-1, app.gl_callid);
		assertEquals(app.getString(R.string.title0), text(ipx, R.id.title_text));
		assertEquals(View.VISIBLE, ipx.findViewById(R.id.ipx_ext_list).getVisibility());
	}

	@Test
	public void badNetworkRefusesCallWhileCheckingIsOn() throws Exception {
		// 300 turns the label red. With network checking on, the tap is refused with the
		// disCallTips pop-up, and no call is placed.
		FarEnd.speed(300, 0);
		ActivityController<MyOwnIPX> screen = openEntry(0);
		MyOwnIPX ipx = screen.get();
		later(500);
		tapExtension(ipx, 1);
		waitFor(() -> popupText() != null && popupText().contains(app.getString(R.string.disCallTips)));
		assertEquals(-1, app.gl_callid);
		assertEquals(app.getString(R.string.net_speed_red), text(ipx, R.id.netspeed));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pop_ok).performClick();
		// 2.5 s after OK, the pop-up is gone and the list is back.
		later(2500);
		assertNull(popupText());
		assertEquals(View.VISIBLE, ipx.findViewById(R.id.ipx_ext_list).getVisibility());
		// delay in the tens and up, loss in the units: loss 2-5 refuses whatever the delay
		int[] results = { 2490, 2500, 452, 1203, 501, 506 };
		// Traced: 2490 is delay 249 with loss 0 and passes, while 2500 is delay 250 and fails, so
		// the delay limit lies between them. 452 and 1203 carry loss 2 and 3 and fail. 501 passes
		// with loss 1, and 506 passes with loss 6, which is outside 2-5.
		boolean[] allowed = { true, false, false, false, true, true };
		for (int i = 0; i < results.length; i++)
			assertEquals(results[i] + "", allowed[i], ipx.refreshNetSpeedView(results[i]));
		// checking switched off in the settings: the call is placed on the bad network
		main.findViewById(R.id.top_edit).performClick();
		// top_edit on the main screen opens a settings MyOwnIPX; ticking its checkbox stores
		// isnetdetection as false.
		launchStarted(MyOwnIPX.class).get().findViewById(R.id.checke_net_cb).performClick();
		assertFalse(prefs().getBoolean("isnetdetection", true));
		tapExtension(ipx, 1);
		waitFor(() -> app.gl_callid != -1);
		int call = app.gl_callid;
		assertEquals("8001", FarEnd.header(call, "cloud-ext"));
		// A busy far end keeps the 183 title on screen but relays CALL_STATE_BUSY, which lastState
		// picks out.
		FarEnd.busy(call);
		later(0);
		assertEquals(app.getString(R.string.ring_183), text(ipx, R.id.title_text));
		assertEquals(PJBTMessage.CALL_STATE_BUSY, lastState());
		FarEnd.hangup(call);
		// After the far end hangs up, sipbye shows, and 2.5 s later the screen is back at title0.
		later(300);
		assertEquals(app.getString(R.string.sipbye), text(ipx, R.id.title_text));
		later(2500);
		assertEquals(app.getString(R.string.title0), text(ipx, R.id.title_text));
	}

	/** The call state SipService relayed last to the screens. */
	private String lastState() {
		// Scans every broadcast sent so far and keeps the state of the last call message; the
		// result is null when none was sent.
		String state = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (PJBTMessage.CALL_MESSAGE_SERVER.equals(i.getAction()))
				state = i.getStringExtra(PJBTMessage.CALL_EVENT_STATE);
		return state;
	}

	@Test
	public void answerCallsOnScreenTwo() throws Exception {
		ActivityController<MyOwnIPX> screen = openEntry(2);
		MyOwnIPX ipx = screen.get();
		// Opening screen 2 registers alice's account, whose id is read from PJApplication.
		int acc = PJApplication.gl_accid;
		assertTrue(FarEnd.account(acc).registered);
		int call = FarEnd.incoming(acc, BOB);
		later(0);
		assertEquals(app.getString(R.string.incoming), text(ipx, R.id.title_text));
		assertEquals(app.getString(R.string.accept), text(ipx, R.id.connect_bt));
		// The ringer runs in the service, so the service's Vibrator is the one checked.
		Vibrator vibrator = (Vibrator) service.getSystemService(Vibrator.class);
		assertTrue(shadowOf(vibrator).isVibrating());
		// A second call that arrives while one is ringing is answered 486 Busy Here at once.
		int second = FarEnd.incoming(acc, BOB);
		assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, FarEnd.status(second));
		// the call answered busy leaves the ringing call's info alone
		assertEquals(pjsip_status_code.PJSIP_SC_RINGING, app.callInfo.getLast_status());
		tap(ipx.findViewById(R.id.connect_bt));// 接听, below the visualiser
		assertEquals(pjsip_status_code.PJSIP_SC_OK, FarEnd.status(call));
		assertEquals(app.getString(R.string.incalling), text(ipx, R.id.title_text));
		assertEquals(View.GONE, ipx.findViewById(R.id.connect_bt).getVisibility());
		// Answering stops the ringer, so the vibration ends.
		assertFalse(shadowOf(vibrator).isVibrating());
		FarEnd.hangup(call);
		// This wait after the far end hangs up lets the screen return before the next call
		// arrives.
		later(2500);
		call = FarEnd.incoming(acc, BOB);
		later(0);
		tap(ipx.findViewById(R.id.refuse_bt));
		// Refusing a ringing call sends 603 Decline and returns the screen to title2.
		assertEquals(pjsip_status_code.PJSIP_SC_DECLINE, FarEnd.status(call));
		assertEquals(app.getString(R.string.title2), text(ipx, R.id.title_text));
		// Pausing and stopping screen 2 unregisters the account it registered.
		screen.pause().stop();
		assertFalse(FarEnd.account(acc).registered);
	}

	@Test
	public void phoneCallDuringVoipCallIsRefused() throws Exception {
		openEntry(2);
		// The service registered this listener with TelephonyManager when it was bound.
		PhoneStateListener phone = shadowOf((TelephonyManager) service.getSystemService(TelephonyManager.class)).getListener();
		NotificationManager notes = (NotificationManager) service.getSystemService(NotificationManager.class);
		// no VoIP call: a phone call is left alone, and a SIP call meanwhile is answered busy
		phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13700137000");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, shadowOf(notes).size());
		assertEquals(pjsip_status_code.PJSIP_SC_BUSY_HERE, FarEnd.status(FarEnd.incoming(PJApplication.gl_accid, BOB)));
		phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		// Once the phone is idle, a SIP call rings normally, so the next phone call arrives during
		// a VoIP call.
		FarEnd.incoming(PJApplication.gl_accid, BOB);
		later(0);
		phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		// A phone call during the VoIP call opens HangupPhoneCall, which shows the phone number.
		HangupPhoneCall ask = launchStarted(HangupPhoneCall.class).get();
		assertTrue(((TextView) ask.findViewById(R.id.incoming_info)).getText().toString().contains("13800138000"));
		// Confirming closes the pop-up, stores refusephone and posts a missed-call notice made of
		// notify_missed followed by the number.
		ask.findViewById(R.id.pop_ok).performClick();
		later(0);
		assertTrue(ask.isFinishing());
		assertTrue(prefs().getBoolean("refusephone", false));
		String missed = app.getString(R.string.notify_missed);
		assertEquals(missed + "13800138000", shadowOf(shadowOf(notes).getNotification(R.drawable.add_button)).getContentText());
		// refusing is now set: the next phone call is refused without asking
		notes.cancel(R.drawable.add_button);
		// The first notice was cancelled, so the notice read below can only come from this second
		// call.
		phone.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		phone.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "13900139000");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(missed + "13900139000", shadowOf(shadowOf(notes).getNotification(R.drawable.add_button)).getContentText());
	}

	@Test
	public void proximityDimsScreenAndLocksButtonsInCall() throws Exception {
		// Readings of 0 and 1, below this maximum range of 5, count as near and dim the screen; a
		// reading of 5 restores it.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		SensorManager sensors = (SensorManager) app.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(proximity);
		MyOwnIPX ipx = openEntry(2).get();
		FarEnd.incoming(PJApplication.gl_accid, BOB);
		later(0);
		int[] buttons = { R.id.connect_bt, R.id.refuse_bt, R.id.speaker_contrl };
		// The brightness before any proximity reading; it is compared with the value after the far
		// reading.
		float bright = ipx.getWindow().getAttributes().screenBrightness;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0, 0, 0 }).build());
		// a second near reading keeps the brightness to come back to
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 1, 0, 0 }).build());
		// When near, the window dims to 0.005, and the answer, refuse and speaker buttons are
		// disabled.
		assertEquals(0.005f, ipx.getWindow().getAttributes().screenBrightness, 0);
		for (int id : buttons)
			assertFalse(ipx.findViewById(id).isEnabled());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5, 0, 0 }).build());
		// When far, the brightness returns exactly to its earlier value and all three buttons work
		// again.
		assertEquals(bright, ipx.getWindow().getAttributes().screenBrightness, 0);
		for (int id : buttons)
			assertTrue(ipx.findViewById(id).isEnabled());
	}

	@Test
	public void visualiserDrawsCapturedLevel() throws Exception {
		MyOwnIPX ipx = openEntry(2).get();
		FarEnd.incoming(PJApplication.gl_accid, BOB);
		later(0);
		MusicEnergy wave = (MusicEnergy) ((ViewGroup) ipx.findViewById(R.id.audio_cap_layout)).getChildAt(0);
		// Reflection reaches through MusicEnergy's private AudioCapture to its Visualizer, so that
		// the shadow can feed in a fixed waveform.
		Visualizer capture = ReflectionHelpers.getField(ReflectionHelpers.getField(wave, "mAudioCapture"), "mVisualizer");
		shadowOf(capture).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] waveform) {
				Arrays.fill(waveform, (byte) 168);// level 40 above the midpoint, drawn as 40 * 3 / 2
				return Visualizer.SUCCESS;
			}
		});
		Canvas canvas = new Canvas();
		// drawCube is called directly on a bare Canvas, and the shadow canvas records each line
		// drawn.
		ReflectionHelpers.callInstanceMethod(wave, "drawCube", ClassParameter.from(Canvas.class, canvas));
		float level = 0;
		// The tallest line is the largest distance of any line's start point from the view's
		// vertical centre. 60 is expected, within 1 px.
		for (int i = 0; i < shadowOf(canvas).getLinePaintHistoryCount(); i++)
			level = Math.max(level, Math.abs(shadowOf(canvas).getDrawnLine(i).startY - wave.getHeight() / 2));
		assertEquals(60, level, 1);
	}
}
