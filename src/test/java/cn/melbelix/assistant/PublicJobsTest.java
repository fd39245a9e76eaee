/*
 * Exercises the public-service screen of MyOwnIPX. It covers the hot list, search, the history
 * kept as '&'-joined names in "get_pub_sn", opening a service's extensions and calling one, and
 * the menu. It also covers reaching a service by QR scan through CaptureActivity and by link or
 * extras through PjSip. names, tips, tap and search read and drive the screen. link and qrFrame
 * build the inputs, and devices and extensions come from DeviceJobsTest. openPublic logs in,
 * launches main and opens the public entry, keeping main in a field for tests that need it.
 */
package cn.melbelix.assistant;

import static cn.melbelix.assistant.DeviceJobsTest.devices;
import static cn.melbelix.assistant.DeviceJobsTest.extensions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.melbelix.assistant.activity.CaptureActivity;
import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PjSip;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.pjsip.pjsua.FarEnd;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PublicJobsTest extends JobTestBase {

	/**
	 * Set by openPublic. The scan test uses it to start the scanner and to receive its result.
	 */
	private PjSip main;

	private MyOwnIPX openPublic() throws Exception {
		login("alice@example.com", "alice123");
		main = launchMain(new Intent(Intent.ACTION_MAIN));
		return openEntry(main, PjSip.IPXPUBLIC);
	}

	/**
	 * Joins the adapter items' toString values with commas. An empty list gives "".
	 */
	static String names(MyOwnIPX a) {
		ListView list = a.findViewById(R.id.pub_list_content);
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += (i > 0 ? "," : "") + list.getAdapter().getItem(i);
		return s;
	}

	static String tips(MyOwnIPX a) {
		return ((TextView) a.findViewById(R.id.hot_ipx_tips)).getText().toString();
	}

	/** Taps row i of the list (public services or extensions). */
	static void tap(MyOwnIPX a, int id, int i) {
		ListView list = a.findViewById(id);
		// performItemClick counts header rows, so data row i sits i header rows further down.
		i += list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static void search(MyOwnIPX a, String text) {
		((EditText) a.findViewById(R.id.search_input)).setText(text);
		a.findViewById(R.id.search_pub).performClick();
	}

	@Test
	public void publicServicesHotListSearchOpenAndCall() throws Exception {
		FarEnd.speed(30, 0);
		MyOwnIPX a = openPublic();
		// The hot list is expected in this order before any search.
		waitFor(() -> names(a).equals("CityHotline,CityLibrary,TrainStation"));
		assertEquals(a.getString(R.string.hot_tips), tips(a));
		search(a, "hotline");
		waitFor(() -> names(a).equals("CityHotline"));
		assertEquals(a.getString(R.string.search_result), tips(a));
		tap(a, R.id.pub_list_content, 0);
		waitFor(() -> extensions(a).equals("9001,9002"));// 9003 is off (state 0)
		assertEquals("CityHotline", devices(a));
		// After opening CityHotline, the history is expected to hold all three hot names with the
		// opened one first.
		assertEquals("CityHotline&CityLibrary&TrainStation", prefs().getString("get_pub_sn", ""));
		tap(a, R.id.ipx_ext_list, 1);
		// gl_callid stays -1 while no call exists. A new value means the extension tap placed a
		// call.
		waitFor(() -> app.gl_callid != -1);
		// The chosen extension goes out in the call's cloud-ext header.
		assertEquals("9002", FarEnd.header(app.gl_callid, "cloud-ext"));
		// Refusing ends the call and brings gl_callid back to -1.
		a.findViewById(R.id.refuse_bt).performClick();
		waitFor(() -> app.gl_callid == -1);
	}

	@Test
	public void publicSearchMenuHistoryAndTips() throws Exception {
		// Twelve stored names, more than the history keeps once a service is opened.
		prefs().edit().putString("get_pub_sn", "TrainStation&CityLibrary&a3&a4&a5&a6&a7&a8&a9&a10&a11&a12").commit();
		MyOwnIPX a = openPublic();
		// With a stored history, the label shows "hot" instead of hot_tips.
		assertEquals(a.getString(R.string.hot), tips(a));
		// An empty search only toasts search_empty_tips.
		search(a, "");
		assertEquals(a.getString(R.string.search_empty_tips), ShadowToast.getTextOfLatestToast());
		waitFor(() -> popup() == null);// the emptied field reloads the hot list too
		search(a, "nothing");
		waitFor(() -> a.getString(R.string.result_none).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", names(a));
		search(a, "");// clearing the search shows the history again
		// Clearing the search after a result shows the stored history in its saved order.
		assertTrue(names(a).startsWith("TrainStation,CityLibrary,a3"));
		waitFor(() -> popup() == null);// the waiting pop-up keeps taps off till the hot list is in
		tap(a, R.id.pub_list_content, 1);
		waitFor(() -> extensions(a).equals("9101,9102"));
		// Opened first, then at most ten older names without itself.
		assertEquals("CityLibrary&TrainStation&a3&a4&a5&a6&a7&a8&a9&a10", prefs().getString("get_pub_sn", ""));
		a.findViewById(R.id.return_main_activity).performClick();
		assertEquals("CityLibrary,TrainStation,a3,a4,a5,a6,a7,a8,a9,a10", names(a));
		a.findViewById(R.id.pub_menu).performClick();
		// The menu popup's visible texts, in tree order.
		assertEquals(a.getString(R.string.hot_tips) + "|" + a.getString(R.string.hot) + "|"
				+ a.getString(R.string.menu_add) + "|" + a.getString(R.string.menu_clear) + "|", popupText());
		popup().findViewById(R.id.add_cloud).performClick();
		// add_cloud replaces the menu with a popup holding menu_add_tips.
		assertTrue(popupText().contains(a.getString(R.string.menu_add_tips)));
		a.findViewById(R.id.pub_menu).performClick();
		popup().findViewById(R.id.corder_clear).performClick();
		assertTrue(popupText().contains(a.getString(R.string.menu_clear_all)));
		// Confirming the clear empties the stored history and brings back the hot list and its
		// label.
		popup().findViewById(R.id.pop_ok).performClick();
		assertEquals("", prefs().getString("get_pub_sn", null));
		assertEquals("CityHotline,CityLibrary,TrainStation", names(a));
		assertEquals(a.getString(R.string.hot_tips), tips(a));
	}

	@Test
	public void scanQrCodeOpensPublicServiceThenOffersShortcutOnce() throws Exception {
		MyOwnIPX list = openPublic();
		// code_scan makes main start CaptureActivity, whose intent is taken and launched by hand.
		main.findViewById(R.id.code_scan).performClick();
		Intent scan = shadowOf(app).getNextStartedActivity();
		CaptureActivity capture = launch(CaptureActivity.class, scan).get();
		SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.preview_view)).getHolder();
		// Robolectric's fake surface holder does not call surfaceCreated on its own. Calling each
		// callback lets the activity open its camera.
		for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) capture.findViewById(R.id.preview_view))
				.getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(holder);
		// The camera is a private field of CaptureActivity, read by reflection to feed it a frame.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The frame is sized to the camera's preview size, so the decoder reads it with matching
		// dimensions.
		shadowOf(camera).invokePreviewCallback(qrFrame(link("TrainStation"), size.width, size.height));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		MyOwnIPX a = launchNext();
		waitFor(() -> extensions(a).equals("9201"));
		assertEquals("TrainStation", devices(a));
		// The scan result is handed to main by hand. The first time, main offers to create a
		// shortcut.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, null);
		assertTrue(popupText().contains(a.getString(R.string.create_cut_tips)));
		popup().findViewById(R.id.pop_ok).performClick();
		// The shortcut request is the last broadcast sent.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertTrue(prefs().getBoolean("hasshortcut", false));
		// With hasshortcut now true, the same result must offer nothing.
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, null);
		assertNull(popup());
	}

	static String link(String name) {
		// NO_WRAP keeps Base64 from adding a line break inside the link.
		return PJApplication.VOCLOUDDOM + "opensearch=true&openid=" + Base64.encodeToString(name.getBytes(), Base64.NO_WRAP);
	}

	/** A camera preview frame (NV21) showing the QR code of the text. */
	static byte[] qrFrame(String text, int width, int height) throws Exception {
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// NV21 holds width*height luma bytes and then half as many interleaved chroma bytes. For
		// example, 640x480 gives 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Chroma 128 is neutral, so the picture is grey-scale. The loop below writes luma 0 for
		// dark modules and 255 for light ones.
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
		return frame;
	}

	@Test
	public void linkOpensPublicService() throws Exception {
		login("alice@example.com", "alice123");
		launchMain(new Intent(Intent.ACTION_VIEW, Uri.parse(link("CityLibrary"))));
		MyOwnIPX a = launchNext();
		waitFor(() -> extensions(a).equals("9101,9102"));
		assertEquals("CityLibrary", devices(a));
		// Through extras the id is searched; a single match opens.
		Intent extras = new Intent(Intent.ACTION_MAIN).putExtra("opensearch", true);
		// Flag 0 is Base64.DEFAULT. "Station" matches only TrainStation, so the service opens
		// directly.
		launch(PjSip.class, extras.putExtra("openid", Base64.encodeToString("Station".getBytes(), 0))).get();
		MyOwnIPX b = launchNext();
		waitFor(() -> extensions(b).equals("9201"));
		// The same intent is reused, and putExtra replaces openid. "City" matches two services, so
		// the result list is shown instead.
		launch(PjSip.class, extras.putExtra("openid", Base64.encodeToString("City".getBytes(), 0))).get();
		MyOwnIPX c = launchNext();
		waitFor(() -> names(c).equals("CityHotline,CityLibrary"));
		assertEquals(c.getString(R.string.search_result), tips(c));
		// An openid of "=" makes PjSip finish at once without opening anything.
		PjSip bad = launch(PjSip.class, extras.putExtra("openid", "=")).get();
		assertTrue(bad.isFinishing());
	}
}
