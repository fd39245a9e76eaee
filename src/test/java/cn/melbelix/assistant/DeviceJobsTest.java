/*
 * Exercises the device list on MyOwnIPX screen 0 for alice. It covers the radio group of devices,
 * the extension list under the pull-to-refresh header, the device string cached in preferences
 * under the account name, and the server's copy read through HttpUtil. Helpers turn both lists
 * into comma-separated strings and simulate finger drags, and each test waits for pop-ups to close
 * before the next tap.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PersonInfo;
import cn.melbelix.assistant.activity.PjSip;

import org.junit.Test;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;
import org.robolectric.util.ReflectionHelpers;

public class DeviceJobsTest extends JobTestBase {

	static final String ALICE = "alice@example.com";

	/** Logs in as alice and opens entry 0 of PjSip: MyOwnIPX screen 0 with its list loaded. */
	private MyOwnIPX openDevices() throws Exception {
		login(ALICE, "alice123");
		// Waits until the extension list has rows, then a further second so the wait tip can go.
		MyOwnIPX a = openEntry(launchMain(new Intent(Intent.ACTION_MAIN)), PjSip.IPXPERSION);
		later(500);
		waitFor(() -> !extensions(a).isEmpty());
		later(1000);
		return a;
	}

	/** Waits, as the user must, until the screen's waiting pop-up of a request has closed. */
	static void settle(MyOwnIPX a) {
		// myDialog is private, so reflection is used to read whether the waiting pop-up still
		// shows.
		waitFor(() -> !ReflectionHelpers.<PopupWindow>getField(a, "myDialog").isShowing());
		later(1000);
	}

	static String devices(MyOwnIPX a) {
		RadioGroup group = a.findViewById(R.id.ipx_number_list);
		String s = "";
		for (int i = 0; i < group.getChildCount(); i++)
			s += (i > 0 ? "," : "") + ((TextView) group.getChildAt(i)).getText();
		return s;
	}

	static String extensions(MyOwnIPX a) {
		ListView list = a.findViewById(R.id.ipx_ext_list);
		String s = "";
		// Starts after the header rows, which hold no PersonInfo, and gives an empty string until
		// an adapter is set.
		for (int i = list.getHeaderViewsCount(); list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			s += (s.isEmpty() ? "" : ",") + ((PersonInfo) list.getAdapter().getItem(i)).getNumber();
		return s;
	}

	/** A finger from (x0, y0) to (x1, y1) over the view in 100 ms. */
	static void drag(View v, float x0, float y0, float x1, float y1) {
		// Two MOVE events are sent so the list sees the pull grow before the UP. All four events
		// share one down time.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void myDevicesListedPickedRefreshedAndSwiped() throws Exception {
		MyOwnIPX a = openDevices();
		assertEquals("Office,Home", devices(a));
		// The cache holds name:longnumber& for each device, and each long number ends with the
		// device code, here 1A2B and 0C3D.
		assertEquals("Office:0000E933P3501A2B&Home:00003D39P3500C3D&", prefs().getString(ALICE, ""));
		assertEquals("8001,8002,8003", extensions(a));
		// Another phone adds a device; pulling the list down past its header reloads.
		new HttpUtil().addIPX(ALICE, prefs().getString("tokenCode", ""), "1B7K", "Desk");
		ListView list = a.findViewById(R.id.ipx_ext_list);
		// From y 10 to 1500, the middle MOVE alone exposes (755 - 10) / 2 = 372 px of header, far
		// past its height, so the UP starts a refresh.
		drag(list, 100, 10, 100, 1500);
		// Adapter position 0 is the header, so this reads the header's title.
		TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title);
		assertEquals(a.getString(R.string.refreshing), title.getText().toString());
		// The title returns to pull_refresh once onRefreshComplete runs.
		waitFor(() -> title.getText().toString().equals(a.getString(R.string.pull_refresh)));
		later(500);
		waitFor(() -> devices(a).equals("Office,Home,Desk"));
		later(1000);
		// Tags follow the device order, so tag 1 is Home.
		a.findViewById(R.id.ipx_number_list).findViewWithTag(1).performClick();
		waitFor(() -> extensions(a).equals("8101,8102"));
		later(1000);
		RadioGroup group = a.findViewById(R.id.ipx_number_list);
		int home = group.getCheckedRadioButtonId();
		drag(list, 250, 400, 100, 90);// mostly vertical, 150 px sideways: stays on the device
		assertEquals(home, group.getCheckedRadioButtonId());
		drag(list, 400, 100, 100, 100);// swipe left: the next device
		waitFor(() -> extensions(a).equals("8201"));
		later(1000);
		// A swipe to the right goes back to the previous device, Home.
		drag(list, 100, 100, 400, 100);
		waitFor(() -> extensions(a).equals("8101,8102"));
		// Opened again, the list comes from the cache at once.
		MyOwnIPX again = launch(MyOwnIPX.class, a.getIntent()).get();
		assertEquals("Office,Home,Desk", devices(again));
	}

	@Test
	public void addDeviceByCodeAndName() throws Exception {
		MyOwnIPX a = openDevices();
		// Lowercase input is accepted and stored in upper case.
		addDevice(a, "1b7k", "Desk");
		waitFor(() -> devices(a).equals("Office,Home,Desk"));
		// 1B7K read in base 36 is 1*46656 + 11*1296 + 7*36 + 20 = 61184, which is EF00 in hex;
		// that hex sits inside the long number 0000EF00P3501B7K.
		assertTrue(prefs().getString(ALICE, "").endsWith("&Desk:0000EF00P3501B7K&"));
		assertTrue(new HttpUtil().getUSIP(ALICE, prefs().getString("tokenCode", "")).contains("Desk:0000EF00P3501B7K"));
		// the long number built for it finds its extensions and gives the server code the call dials
		later(1000);
		a.findViewById(R.id.ipx_number_list).findViewWithTag(2).performClick();
		waitFor(() -> extensions(a).equals("8201"));
		later(1000);
		ListView exts = a.findViewById(R.id.ipx_ext_list);
		// Position 1 is the first extension after the header.
		exts.performItemClick(exts.getChildAt(1), 1, 1);
		waitFor(() -> app.gl_callid != -1);
		pjsua_call_info call = new pjsua_call_info();
		pjsua.call_get_info(app.gl_callid, call);
		// The call dials ##EF00, the same hex as in the new device's long number.
		assertTrue(call.getRemote_info().getPtr().startsWith("<sip:##EF00@"));
	}

	/** Fills the add pop-up and presses OK. */
	private void addDevice(MyOwnIPX a, String code, String name) {
		a.findViewById(R.id.add_ipx_bt).performClick();
		View pop = popup();
		((EditText) pop.findViewById(R.id.ipx_sn)).setText(code);
		((EditText) pop.findViewById(R.id.ipx_tmp)).setText(name);
		pop.findViewById(R.id.pop_ok).performClick();
	}

	@Test
	public void addDeviceRefusedUnlessFourCharactersAndNameOrKnownToServer() throws Exception {
		MyOwnIPX a = openDevices();
		// Codes of three or five characters, or an empty name, fail the local check. ZZZZ fails at
		// the server, and 1a2b is Office's code, which already exists.
		String[][] cases = { { "1B7", "Desk", "result_check" }, { "1B7KX", "Desk", "result_check" },
				{ "1B7K", "", "result_check" }, { "ZZZZ", "Desk", "result_sn_wrong" }, { "1a2b", "Desk", "result_exsit" } };
		for (String[] c : cases) {
			addDevice(a, c[0], c[1]);
			// Looks up the string id by field name on R.string.
			String tip = a.getString(R.string.class.getField(c[2]).getInt(null));
			waitFor(() -> popupText() != null && popupText().contains(tip));
			popup().findViewById(R.id.pop_ok).performClick();
		}
		// None of the refused cases added a device.
		assertEquals("Office,Home", devices(a));
	}

	@Test
	public void manageDeviceRenameShareRemove() throws Exception {
		MyOwnIPX a = openDevices();
		a.findViewById(R.id.edit_ipx).performClick();
		View pop = popup();
		Spinner codes = pop.findViewById(R.id.list_sp);
		// The spinner lists device codes, and item 1 is Home's code.
		assertEquals("0C3D", codes.getAdapter().getItem(1));
		EditText name = pop.findViewById(R.id.ipx_tmp);
		// The name field fills in with the selected device's name once it has loaded.
		waitFor(() -> name.getText().toString().equals("Office"));
		name.setText("Work");
		pop.findViewById(R.id.pop_ok).performClick();
		waitFor(() -> devices(a).equals("Work,Home"));
		assertTrue(prefs().getString(ALICE, "").startsWith("Work:0000E933P3501A2B&"));
		settle(a);
		a.findViewById(R.id.edit_ipx).performClick();
		popup().findViewById(R.id.share_sn).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is share_code_content filled in with the device code and the site link.
		assertEquals(a.getString(R.string.share_code_content, "1A2B", "http://callhub.example"),
				share.getStringExtra(Intent.EXTRA_TEXT));
		later(1000);
		a.findViewById(R.id.edit_ipx).performClick();
		// Remove deletes the selected device, which leaves only Home.
		popup().findViewById(R.id.pop_remove).performClick();
		waitFor(() -> devices(a).equals("Home"));
		settle(a);
		a.findViewById(R.id.edit_ipx).performClick();
		popup().findViewById(R.id.pop_remove).performClick();
		waitFor(() -> devices(a).isEmpty());
		// After the last removal, the cache is an empty string and the server answers none.
		assertEquals("", prefs().getString(ALICE, null));
		assertEquals("none", new HttpUtil().getUSIP(ALICE, prefs().getString("tokenCode", "")));
		a.findViewById(R.id.edit_ipx).performClick();
		// With no devices, the edit button shows only the empty-devices tip.
		assertTrue(popupText().contains(a.getString(R.string.empty_devices_tips)));
	}
}
