// Stand-in for the SIP stack's functions: accounts and calls kept in memory, the app's Callback called
// where the stack calls it; the far end is played through FarEnd. Nothing is sent over the network.
package org.pjsip.pjsua;

import android.content.Context;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.pjsip.pjsua.pjsip_inv_state.*;
import static org.pjsip.pjsua.pjsua_call_media_status.*;

public class pjsua implements pjsuaConstants {
	static final int PJ_EINVAL = 70004;

	/** An account as the stack and its registrar hold it. */
	public static class Account {
		public String uri, user, password;
		public boolean registered;
		int timeout, entry;
		pjsip_status_code status;
		String text = "";
	}

	static class Call {
		int id, acc;
		String remote;
		boolean incoming;
		final Map<String, String> headers = new ConcurrentHashMap<String, String>();
		pjsip_inv_state state;
		pjsua_call_media_status media = PJSUA_CALL_MEDIA_NONE;
		pjsip_status_code last;
		long connectAt;
	}

	static final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
	static final Map<Integer, Call> calls = new ConcurrentHashMap<Integer, Call>();
	static final Map<Integer, Call> ended = new ConcurrentHashMap<Integer, Call>();
	static final Map<Integer, Runnable> timers = new ConcurrentHashMap<Integer, Runnable>();
	static Callback cb;
	static boolean created;
	static int nextAcc, nextCall, nextTransport, nextEntry;
	static volatile int speedLost;

	public static int create() {
		csipsimple_destroy(0);
		created = true;
		return PJ_SUCCESS;
	}

	public static int csipsimple_destroy(int flags) {
		for (Account a : accounts.values())
			a.registered = false;
		accounts.clear();
		calls.clear();
		ended.clear();
		timers.clear();
		cb = null;
		created = false;
		return PJ_SUCCESS;
	}

	static int ok(boolean b) {
		return b ? PJ_SUCCESS : PJ_EINVAL;
	}

	public static pj_str_t pj_str_copy(String s) { return new pj_str_t(s); }
	public static pj_pool_t pjsua_pool_create(String name, int initSize, int increment) { return new pj_pool_t(); }
	public static void pj_pool_release(pj_pool_t pool) {}
	/**
	 * These default functions leave each settings object as it is, whereas PJSUA fills it with its
	 * default values.
	 */
	public static void config_default(pjsua_config cfg) {}
	public static void logging_config_default(pjsua_logging_config cfg) {}
	public static void media_config_default(pjsua_media_config cfg) {}
	public static void csipsimple_config_default(csipsimple_config cfg) {}
	public static void transport_config_default(pjsua_transport_config cfg) {}
	public static void acc_config_default(pjsua_acc_config cfg) {}
	public static void call_setting_default(pjsua_call_setting cs) {}
	public static void msg_data_init(pjsua_msg_data md) { md.headers.clear(); }
	public static void setCallbackObject(Callback callback) { cb = callback; }

	public static int csipsimple_init(pjsua_config ua, pjsua_logging_config log, pjsua_media_config media,
			csipsimple_config css, Context context) {
		return ok(created);
	}

	/**
	 * The codec priority and echo canceller arguments are ignored here, whereas PJSUA applies
	 * them.
	 */
	public static int codec_set_priority(pj_str_t codec, short priority) { return ok(created); }
	public static int set_ec(int tailMs, int options) { return ok(created); }
	public static int start() { return ok(created); }

	public static int transport_create(pjsip_transport_type_e type, pjsua_transport_config cfg, int[] id) {
		// No socket is bound, unlike PJSUA, and the id is handed out even when ok then reports
		// failure.
		id[0] = nextTransport++;
		return ok(created);
	}

	public static int acc_add(pjsua_acc_config cfg, int isDefault, int[] id) {
		if (!created)
			return PJ_EINVAL;
		Account a = new Account();
		a.uri = cfg.id.getPtr();
		a.user = cfg.cred_info.username == null ? null : cfg.cred_info.username.getPtr();
		a.password = cfg.cred_info.data == null ? null : cfg.cred_info.data.getPtr();
		// register_on_acc_add is ignored, so adding an account never starts a registration, unlike
		// PJSUA.
		a.timeout = cfg.reg_timeout - cfg.reg_delay_before_refresh;
		id[0] = nextAcc++;
		accounts.put(id[0], a);
		return PJ_SUCCESS;
	}

	public static int acc_add_local(int transportId, int isDefault, int[] id) {
		pjsua_acc_config cfg = new pjsua_acc_config();
		// The local account gets a fixed loopback URI rather than the transport's address, as
		// PJSUA would use.
		cfg.setId(pj_str_copy("<sip:127.0.0.1>"));
		return acc_add(cfg, isDefault, id);
	}

	/** Registers (renew 1) or unregisters (0); the registrar answers 200 and a refresh is timed. */
	public static int acc_set_registration(final int accId, int renew) {
		Account a = accounts.get(accId);
		if (a == null)
			return PJ_EINVAL;
		if (timers.remove(a.entry) != null && cb != null)
			cb.timer_cancel(accId, a.entry);
		// Every request succeeds at once with 200, and on_reg_state is called before returning,
		// whereas PJSUA sends a REGISTER and reports the answer later.
		a.registered = renew != 0;
		a.status = pjsip_status_code.PJSIP_SC_OK;
		a.text = "OK";
		if (a.registered && a.timeout > 0 && cb != null) {
			a.entry = ++nextEntry;
			timers.put(a.entry, new Runnable() {
				public void run() {
					acc_set_registration(accId, 1);
				}
			});
			cb.timer_schedule(accId, a.entry, a.timeout * 1000);
		}
		if (cb != null)
			cb.on_reg_state(accId);
		return PJ_SUCCESS;
	}

	public static int acc_get_info(int accId, pjsua_acc_info info) {
		Account a = accounts.get(accId);
		if (a == null)
			return PJ_EINVAL;
		info.status = a.status;
		info.status_text = new pj_str_t(a.text);
		return PJ_SUCCESS;
	}

	/** Fires a timer entry the app's timers scheduled through Callback.timer_schedule. */
	public static void pj_timer_fire(int entryId) {
		Runnable r = timers.remove(entryId);
		if (r != null)
			r.run();
	}

	static Call newCall(int accId, String remote, boolean incoming) {
		Call c = new Call();
		c.id = nextCall++;
		c.acc = accId;
		c.remote = remote;
		c.incoming = incoming;
		c.state = incoming ? PJSIP_INV_STATE_INCOMING : PJSIP_INV_STATE_CALLING;
		calls.put(c.id, c);
		return c;
	}

	/** Moves a call on and calls back as the stack does: audio set up, media, state, audio torn down. */
	static int change(Call c, pjsip_inv_state state, pjsip_status_code status, pjsua_call_media_status media) {
		boolean audio = audioOpen();
		c.state = state;
		c.last = status;
		if (state == PJSIP_INV_STATE_CONFIRMED)
			c.connectAt = SystemClock.elapsedRealtime();
		boolean mediaUp = media != c.media && media == PJSUA_CALL_MEDIA_ACTIVE;
		c.media = media;
		if (cb != null && mediaUp) {
			if (!audio)
				cb.on_setup_audio(0);
			cb.on_call_media_state(c.id);
		}
		if (cb != null)
			cb.on_call_state(c.id, null);
		if (state == PJSIP_INV_STATE_DISCONNECTED) {
			calls.remove(c.id);
			ended.put(c.id, c);
		}
		if (cb != null && audio && !audioOpen())
			cb.on_teardown_audio();
		return PJ_SUCCESS;
	}

	static boolean audioOpen() {
		for (Call c : calls.values())
			if (c.media == PJSUA_CALL_MEDIA_ACTIVE)
				return true;
		return false;
	}

	public static int call_make_call(int accId, pj_str_t uri, pjsua_call_setting cs, byte[] userData,
			pjsua_msg_data md, int[] callId) {
		if (!accounts.containsKey(accId))
			return PJ_EINVAL;
		Call c = newCall(accId, uri.getPtr(), false);
		if (md != null)
			c.headers.putAll(md.headers);
		callId[0] = c.id;
		if (cb != null)
			cb.on_call_state(c.id, null);
		return PJ_SUCCESS;
	}

	/** Answers an incoming call: 1xx rings, 2xx connects with media, 3xx-6xx rejects. */
	public static int call_answer(int callId, int code, pj_str_t reason, pjsua_msg_data md) {
		Call c = calls.get(callId);
		pjsip_status_code status = pjsip_status_code.swigToEnum(code);
		if (c == null || !c.incoming || c.state == PJSIP_INV_STATE_CONFIRMED || status == null)
			return PJ_EINVAL;
		if (code < 200)
			return change(c, PJSIP_INV_STATE_EARLY, status, c.media);
		if (code < 300)
			return change(c, PJSIP_INV_STATE_CONFIRMED, status, PJSUA_CALL_MEDIA_ACTIVE);
		return change(c, PJSIP_INV_STATE_DISCONNECTED, status, PJSUA_CALL_MEDIA_NONE);
	}

	public static int call_answer2(int callId, pjsua_call_setting cs, int code, pj_str_t reason, pjsua_msg_data md) {
		// The call setting is ignored, unlike PJSUA, which uses it to choose the audio and video
		// counts.
		return call_answer(callId, code, reason, md);
	}

	/** Ends a call; code 0 picks 200 (connected), 603 (incoming) or 487 (outgoing) as the stack does. */
	public static int call_hangup(int callId, int code, pj_str_t reason, pjsua_msg_data md) {
		Call c = calls.get(callId);
		if (c == null)
			return PJ_EINVAL;
		if (code == 0)
			code = c.state == PJSIP_INV_STATE_CONFIRMED ? 200 : c.incoming ? 603 : 487;
		pjsip_status_code status = pjsip_status_code.swigToEnum(code);
		if (status == null)
			return PJ_EINVAL;
		return change(c, PJSIP_INV_STATE_DISCONNECTED, status, PJSUA_CALL_MEDIA_NONE);
	}

	public static void call_hangup_all() {
		for (Call c : calls.values())
			call_hangup(c.id, 0, null, null);
	}

	public static int call_get_info(int callId, pjsua_call_info info) {
		Call c = calls.get(callId);
		if (c == null)
			return PJ_EINVAL;
		info.state = c.state;
		info.media_status = c.media;
		info.last_status = c.last;
		// The slot is derived from the call id rather than assigned by a conference bridge as in
		// PJSUA.
		info.conf_slot = c.id + 1;
		info.remote_info = new pj_str_t(c.remote);
		info.connect_duration = new pj_time_val(c.state == PJSIP_INV_STATE_CONFIRMED
				? (int) ((SystemClock.elapsedRealtime() - c.connectAt) / 1000) : 0);
		return PJ_SUCCESS;
	}

	/** Slot 0 is the sound device, slot id + 1 a call with active media. */
	public static int conf_connect(int source, int sink) {
		return ok(slot(source) && slot(sink));
	}

	static boolean slot(int s) {
		Call c = calls.get(s - 1);
		return s == 0 || c != null && c.media == PJSUA_CALL_MEDIA_ACTIVE;
	}

	public static void css_on_call_state(int callId, pjsip_event e) {}
	public static void css_on_call_media_state(int callId) {}

	public static int csipsimple_msg_data_add_cloud_hdr(pj_pool_t pool, pjsua_msg_data md, pj_str_t name,
			pj_str_t value) {
		md.headers.put(name.getPtr(), value.getPtr());
		return PJ_SUCCESS;
	}

	/** Measures the link to the server as delay * 10 + loss digit, read by get_speed_lost. */
	public static int vocloud_speed_test(int accId, String server) {
		if (!accounts.containsKey(accId))
			return PJ_EINVAL;
		speedLost = FarEnd.delay * 10 + FarEnd.loss;
		return PJ_SUCCESS;
	}

	public static int get_speed_lost() { return speedLost; }
}
