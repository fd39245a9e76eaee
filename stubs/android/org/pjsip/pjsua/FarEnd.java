// Stand-in for the far end of the SIP stand-in (server and other party), played by tests and the start.
package org.pjsip.pjsua;

import static org.pjsip.pjsua.pjsip_inv_state.*;
import static org.pjsip.pjsua.pjsua_call_media_status.*;

public class FarEnd {
	static volatile int delay, loss;

	/** An INVITE from the URI to a registered account: the new call id, or -1. */
	public static int incoming(int accId, String from) {
		pjsua.Account a = pjsua.accounts.get(accId);
		if (a == null || !a.registered)
			return -1;
		pjsua.Call c = pjsua.newCall(accId, from, true);
		if (pjsua.cb != null)
			pjsua.cb.on_incoming_call(accId, c.id, null);
		return c.id;
	}

	/** 180 to an outgoing call. */
	public static int ringing(int callId) {
		pjsua.Call c = outgoing(callId);
		return c == null ? pjsua.PJ_EINVAL
				: pjsua.change(c, PJSIP_INV_STATE_EARLY, pjsip_status_code.PJSIP_SC_RINGING, c.media);
	}

	/** 183 with early media. */
	public static int progress(int callId) {
		return early(callId, pjsip_status_code.PJSIP_SC_PROGRESS);
	}

	/** 486 given while the early media plays the busy tone; the call stays until hung up. */
	public static int busy(int callId) {
		return early(callId, pjsip_status_code.PJSIP_SC_BUSY_HERE);
	}

	/** 200: the callee answers. */
	public static int answer(int callId) {
		pjsua.Call c = outgoing(callId);
		return c == null ? pjsua.PJ_EINVAL
				: pjsua.change(c, PJSIP_INV_STATE_CONFIRMED, pjsip_status_code.PJSIP_SC_OK, PJSUA_CALL_MEDIA_ACTIVE);
	}

	/** The other party hangs up (BYE, or CANCEL before an answer). */
	public static int hangup(int callId) {
		pjsua.Call c = pjsua.calls.get(callId);
		if (c == null)
			return pjsua.PJ_EINVAL;
		return pjsua.change(c, PJSIP_INV_STATE_DISCONNECTED, c.state == PJSIP_INV_STATE_CONFIRMED
				? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, PJSUA_CALL_MEDIA_NONE);
	}

	/** The link the next speed test measures: delay in ms and loss digit (0-9). */
	public static void speed(int delayMs, int lossDigit) {
		delay = delayMs;
		loss = lossDigit;
	}

	/** The account as the registrar sees it (URI, user, password, registered), or null. */
	public static pjsua.Account account(int accId) {
		return pjsua.accounts.get(accId);
	}

	/** A header the call's INVITE carried (e.g. "cloud-ext"), or null. */
	public static String header(int callId, String name) {
		pjsua.Call c = find(callId);
		return c == null ? null : c.headers.get(name);
	}

	/** The call's last status (kept after it ends, e.g. 486 for a call answered busy), or null. */
	public static pjsip_status_code status(int callId) {
		pjsua.Call c = find(callId);
		return c == null ? null : c.last;
	}

	static pjsua.Call find(int callId) {
		pjsua.Call c = pjsua.calls.get(callId);
		return c != null ? c : pjsua.ended.get(callId);
	}

	static pjsua.Call outgoing(int callId) {
		pjsua.Call c = pjsua.calls.get(callId);
		return c == null || c.incoming || c.state == PJSIP_INV_STATE_CONFIRMED ? null : c;
	}

	static int early(int callId, pjsip_status_code status) {
		pjsua.Call c = outgoing(callId);
		return c == null ? pjsua.PJ_EINVAL : pjsua.change(c, PJSIP_INV_STATE_EARLY, status, PJSUA_CALL_MEDIA_ACTIVE);
	}
}
