/*
 * Holds string constants used as action names, extra keys and state values for network,
 * registration and call events, plus two library name strings. Only ACTION_CHANGE_NETMOD is final;
 * the rest are public static fields that any class can reassign. In PJApplication, CALL_STATE_BYE
 * is the initial value of get_call_state.
 */
package cn.melbelix.assistant;

public class PJBTMessage {

	/**
	 * As a compile-time constant, this value is copied into each class that refers to it.
	 */
	public final static String ACTION_CHANGE_NETMOD = "pjsip.main.changenetmode";

	public static String ACTION_KEEPALIVE = "pjsip.keepalive";

	/**
	 * STACK_NAME and LIB_NAME hold bare library names rather than dotted strings like the rest.
	 */
	public static String STACK_NAME = "pjsipjni";

	public static String LIB_NAME = "stlport_shared";

	public static String ACION_NEW_VERSION = "new.version";

	public static String ACTION_NO_PHONEACC = "pjsip.main.nophoneacc";

	public static String ACTION_SHOW_NOTIFICATION = "pjsip.main.shownotify";

	public static String ACTION_HIDE_NOTIFICATION = "vobx.main.hidenotify";

	public static String ACTION_UPDATE_HISTORY = "pjsip.update_history.message";

	public static String ACTION_HISTORY_DIAL = "pjsip.history_dial.message";

	public static String ACTION_NEET_SPEED = "pjsip.network.speed";

	public static String HISTORY_DIAL_NUMBER = "pjsip.history.dial.number";

	public static String REG_MESSAGE_EVETNT = "pjsip.reg.message";

	public static String CALL_MESSAGE_EVETNT = "pjsip.call.message";

	public static String CALL_MESSAGE_SERVER = "pjsip.service.message";

	public static String CONNECT_NO_WIFI = "pjsip.com.no.wifi";

	public static String CONNECT_pjsip_FAILD = "pjsip.com.connect";

	public static String COMPLETE_START_SERVICE = "pjsip.com.startservice";

	public static String CALL_EVENT_STATE = "pjsip.call.msg.sate";

	public static String CALL_EVENT_HANGUP = "pjsip.call.msg.hangup";

	/**
	 * Values for a call's progress, running from incoming or trying through ringing, busy and
	 * connected to bye.
	 */
	public static String CALL_STATE_INCOMING = "pjsip.call.msg.sate.incoming";

	public static String CALL_STATE_TRYING = "pjsip.call.msg.sate.trying";

	public static String CALL_STATE_RING = "pjsip.call.msg.sate.ring";

	public static String CALL_STATE_183 = "pjsip.call.msg.sate.183";

	public static String CALL_STATE_BUSY = "pjsip.call.msg.sate.busy";

	public static String CALL_STATE_CONNECTED = "pjsip.call.msg.sate.connected";

	public static String CALL_STATE_BYE = "pjsip.call.msg.sate.bye";

	public static String CALL_EVENT_RMT_INFO = "pjsip.call.msg.rmtinfo";

	public static String CALL_EVENT_CALLID = "pjsip.call.msg.callid";

	public static String CALL_EVENT_MEDIAID = "pjsip.call.msg.mediaid";

	public static String MEDIA_STATE_183 = "pjsip.media.state.183";

	public static String MEDIA_STATE_CONNECT = "pjsip.media.state.connect";

	/**
	 * Registration strings, kept as a group separate from the call strings above.
	 */
	public static String REG_EVENT_STATE = "pjsip.reg.msg.state";

	public static String REG_STATE_OK = "pjsip.reg.msg.sate.ok";

	public static String REG_STATE_FAILED = "pjsip.reg.msg.sate.failed";

	public static String REG_EVENT_AID = "pjsip.reg.msg.accid";

	public static String REG_EVENT_INFO = "pjsip.reg.msg.state.info";

	public static String ACTION_REQURIE_WIFI = "pjsip.reconnect.wifi";

    public static String ACTION_VIEW_MODE = "pjsip.view.mode";
}
