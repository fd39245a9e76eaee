/*
 * Turns pjsua native callbacks into Android broadcasts and shared call state. `initService` must
 * run before the first callback, because every handler reads `service` or `mApplication` from it.
 * Incoming-call, call-state and media handlers read `pjsua_call_info` and keep the tracked call's
 * id and info in `mApplication`. Call-state and media handlers send `CALL_MESSAGE_EVETNT` intents,
 * and the incoming-call handler sends one when it accepts a call. Registration results are
 * broadcast as `REG_MESSAGE_EVETNT` and update `gl_online`. Timer scheduling is delegated to
 * `TimerWrapper`.
 */
package cn.melbelix.assistant;

import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.SWIGTYPE_p_pjsip_rx_data;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsip_event;
import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsip_status_code;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_media_status;

public class SipCallBack extends Callback {
	private final static String TAG = "SIP callback";
	private SipService service;
	private PowerManager.WakeLock eventLock;
	private PJApplication mApplication;

	/**
	 * Acquires minus releases made through `lockCpu`/`unlockCpu`. It is only used for logging.
	 */
	int eventLockCount=0;
	public SipCallBack() {
		super();
	}

	/*
	 * Initialize the service object.
	 */
	public void initService(SipService vBoxService) {
		service = vBoxService;
		// Both fields come from the service, so callbacks arriving before this call would
		// dereference null.
		mApplication = service.mApplication;
	}
	/**
	 * Acquires the wake lock only when one has been set. Otherwise the lock and unlock calls
	 * around each handler do nothing.
	 */
	private void lockCpu() {
		if (eventLock != null) {
			Log.d(TAG, "< LOCK CPU");
			eventLock.acquire();
			eventLockCount++;
		}
	}

	private void unlockCpu() {
		if (eventLock != null) {
			// A reference-counted Android wake lock throws when it is released more times than it
			// was acquired. Checking `isHeld` first avoids that.
			if (eventLock.isHeld()) {
				eventLock.release();
				eventLockCount--;
				Log.d(TAG, "> UNLOCK CPU " + eventLockCount);
			}
		}
	}

	@Override
	public void on_setup_audio(int before_init) {
		Log.d(TAG, "收到广播获取状态值"+"set up audio"+before_init);
		// pjsua asks for audio at call start, so the service switches audio into call mode here.
		service.audioInCall();
	}

	@Override
	public void on_teardown_audio() {
		Log.d(TAG, "收到广播获取状态值"+"teardown audio");
		service.audioOutCall();
	}

	@Override
	public int on_validate_audio_clock_rate(int clock_rate) {
		Log.d("myaudio", "on_validate_audio_clock_rate audio");
		// Returning 0 accepts every clock rate offered.
		return 0;
	}

	@Override
	public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {
		lockCpu();
		pjsua_call_info callInfo = new pjsua_call_info();
		int status = pjsua.call_get_info(call_id, callInfo);

		if(status == pjsua.PJ_SUCCESS) {
			// Reject as busy while another SIP call or a GSM call is active
			if (mApplication.gl_callid != -1 || mApplication.gl_gsm_incall){
				// 486 Busy Here; gl_callid, callInfo and call_type_incoming are left unchanged, so
				// this call's later events are not broadcast.
				pjsua.call_answer(call_id, 486, null, null);
				Log.d(TAG, "call_answer(call_id, 486,");
			}else {
				// Only an accepted call becomes the tracked call. `on_call_state` broadcasts
				// events only for `gl_callid`.
				mApplication.callInfo = callInfo;
				mApplication.call_type_incoming = true;
				mApplication.gl_callid = call_id;
				service.wakeup();
				// Sends 180 Ringing, then tells listeners a call is incoming, so the UI can answer
				// or reject it later.
				pjsua.call_answer(call_id, 180, null, null);
				Intent bIntent = new Intent(PJBTMessage.CALL_MESSAGE_EVETNT);
				bIntent.putExtra(PJBTMessage.CALL_EVENT_CALLID, call_id);
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_INCOMING);
				service.sendBroadcast(bIntent);
			}
		}else{
			Log.d(TAG, "get callinfo failed");

		}
		unlockCpu();

	}
	@Override
	public void on_call_state(int call_id, pjsip_event e) {
		// pjsua's own state handling runs first, before this class reads the call info.
		pjsua.css_on_call_state(call_id, e);
		lockCpu();
		pjsua_call_info callInfo = new pjsua_call_info();
		pjsua.call_get_info(call_id, callInfo);
		// A call rejected busy while another is active does not replace the active call's info.
		if (mApplication.gl_callid == -1 || mApplication.gl_callid == call_id)
			mApplication.callInfo = callInfo;
		Intent bIntent = new Intent(PJBTMessage.CALL_MESSAGE_EVETNT);
		bIntent.putExtra(PJBTMessage.CALL_EVENT_CALLID, call_id);
		// Maps the invite state to a broadcast state. CALLING and CONNECTING both map to `TRYING`.
		switch (callInfo.getState()){
			case PJSIP_INV_STATE_CALLING:
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_TRYING);
				break;
			case PJSIP_INV_STATE_INCOMING:
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_INCOMING);
				break;
			case PJSIP_INV_STATE_EARLY:
				// Active media during EARLY means early media, usually from a 183 response.
				// Example: last status 486 gives `BUSY`, and 183 gives `CALL_STATE_183`. With no
				// media yet the state is plain `RING`.
				if(callInfo.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
					if(callInfo.getLast_status() == pjsip_status_code.PJSIP_SC_BUSY_HERE){
						bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_BUSY);
						Log.d(TAG, "caller is busy");
					} else {
						bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_183);
						Log.d(TAG, "183_on"+callInfo.getLast_status());
					}
				}else {
					bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_RING);
					Log.d(TAG, "183_off"+callInfo.getLast_status());
				}
				break;
			case PJSIP_INV_STATE_CONNECTING:
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_TRYING);
				break;
			case PJSIP_INV_STATE_CONFIRMED:
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_CONNECTED);
				break;
			case PJSIP_INV_STATE_DISCONNECTED:
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_BYE);
				break;
			default:
				// Any unlisted state is sent as an empty string.
				bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, "");
		}
		Log.d(TAG, call_id + "call_id != mApplication.gl_callid call to:" + mApplication.gl_callid);
		// Example: with `gl_callid` 3, an event for call 5 (e.g. one rejected as busy) is built
		// but never sent.
		if (mApplication.gl_callid == call_id)  {
			service.sendBroadcast(bIntent);
		}
		unlockCpu();
	}
	@Override
	public int timer_schedule(int id_timer, int id_entry, int msec_delay) {
		// pjsua's native timers run through `TimerWrapper`, and its return value is passed back
		// unchanged.
		return TimerWrapper.schedule(id_timer, id_entry, msec_delay);
	}

	@Override
	public int timer_cancel(int id_timer, int id_entry) {
		return TimerWrapper.cancel(id_timer, id_entry);
	}

	@Override
	public void on_reg_state(int acc_id) {
		lockCpu();
		pjsua_acc_info accinfo = new pjsua_acc_info();
		int ret = pjsua.acc_get_info(acc_id, accinfo);
		if (ret == pjsua.PJ_SUCCESS) {
			/* Notify UI */
			Intent bIntent = new Intent(PJBTMessage.REG_MESSAGE_EVETNT);
			bIntent.putExtra(PJBTMessage.REG_EVENT_AID, acc_id);
			// Only a 200 registration status counts as online. Any other code marks the app
			// offline and sends the server's status text along with it.
			if(accinfo.getStatus() == pjsip_status_code.PJSIP_SC_OK) {
				mApplication.gl_online = true;
				bIntent.putExtra(PJBTMessage.REG_EVENT_STATE, PJBTMessage.REG_STATE_OK);
			}else {
				mApplication.gl_online = false;
				bIntent.putExtra(PJBTMessage.REG_EVENT_STATE, PJBTMessage.REG_STATE_FAILED);
				bIntent.putExtra(PJBTMessage.REG_EVENT_INFO, accinfo.getStatus_text().getPtr());

			}
			service.sendBroadcast(bIntent);
			unlockCpu();
		}
    }

	@Override
	public void on_call_media_state(int call_id) {
		Log.d(TAG, "on_call_media_state");
		pjsua.css_on_call_media_state(call_id);
		lockCpu();
        pjsua_call_info callInfo = new pjsua_call_info();

       pjsua.call_get_info(call_id, callInfo);
       Log.d(TAG, String.format("call state:%d, media state:%d",callInfo.getState().swigValue(),callInfo.getMedia_status().swigValue()));
        // Audio is bridged only once media is active. A call whose media is still inactive is not
        // connected and sends no broadcast.
        if (callInfo.getMedia_status() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
			int slot = callInfo.getConf_slot();
			// Connect the call's conference slot with slot 0 in both directions
			pjsua.conf_connect(slot, 0);
			pjsua.conf_connect(0, slot);
			Log.d(TAG, "call state:%d, media state:%d"+slot);

			// This intent carries the media slot but no call id.
			Intent bIntent = new Intent(PJBTMessage.CALL_MESSAGE_EVETNT);
			bIntent.putExtra(PJBTMessage.CALL_EVENT_MEDIAID, slot);
			// Media that turns active during EARLY is reported as 183. Otherwise it is reported as
			// media connected.
			bIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY?
			PJBTMessage.CALL_STATE_183: PJBTMessage.MEDIA_STATE_CONNECT);
			service.sendBroadcast(bIntent);
		}
		unlockCpu();
    }

	/**
	 * Returns the first `slen` characters of the pointer, capped at the string's real length.
	 * Example: slen 10 and ptr "abc" give "abc". A null input, a non-positive slen or a null ptr
	 * gives "".
	 */
	public static String pjStrToString(pj_str_t pj_str) {
		if (pj_str != null) {
			try {
				int length = pj_str.getSlen();
				if (length > 0) {
					if (pj_str != null & pj_str.getPtr() != null) {
						if (pj_str.getPtr().length() < length) {
							length = pj_str.getPtr().length();
						}
						if (length > 0) {
							return pj_str.getPtr().substring(0, length);
						}
					}
				}
			} catch (StringIndexOutOfBoundsException e) {
				Log.e("goodman", "Impossible to retrieve string from pjsip ", e);
			}
		}
		return "";
	}

	@Override
	public void on_subscribe_state(String msgBody) {
		Log.d("callback",msgBody);
		// Logs the body and keeps the base class's handling.
		super.on_subscribe_state(msgBody);
	}
}
