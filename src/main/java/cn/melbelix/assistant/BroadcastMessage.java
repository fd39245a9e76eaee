/*
 * Shared string constants for the package's broadcast actions, the extra keys they carry and the
 * call and registration state values. The fields are static but not final, so they are read at run
 * time rather than folded into callers as compile-time constants.
 */
package cn.melbelix.assistant;

public class BroadcastMessage {
	
	/**
	 * All values share the "ipxcloud." prefix, and each constant has its own distinct string, so
	 * any two can be told apart by plain string equality.
	 */
	static String ACTION_KEEPALIVE="ipxcloud.keepalive";
	static String ACTION_KEEPFRONT="ipxcloud.keepfront";
	static String ACTION_UPDATE_HISTORY="ipxcloud.update_history.message";
	static String ACTION_HISTORY_DIAL="ipxcloud.history_dial.message";
	static String HISTORY_DIAL_NUMBER="ipxcloud.history.dial.number";
	
	static String REG_MESSAGE_EVETNT="ipxcloud.reg.message";
	static String CALL_MESSAGE_EVETNT="ipxcloud.call.message";
	/**
	 * Each CALL_STATE_* value is the CALL_EVENT_STATE string plus one more dot segment, so the
	 * state values stay distinct from the key and from one another.
	 */
	static String CALL_EVENT_STATE="ipxcloud.call.msg.sate";
	static String CALL_STATE_INCOMING="ipxcloud.call.msg.sate.incoming";
	static String CALL_STATE_TRYING="ipxcloud.call.msg.sate.trying";
	static String CALL_STATE_RING="ipxcloud.call.msg.sate.ring";
	static String CALL_STATE_183="ipxcloud.call.msg.sate.183";
	static String CALL_STATE_BUSY="ipxcloud.call.msg.sate.busy";
	static String CALL_STATE_CONNECTED="ipxcloud.call.msg.sate.connected";
	static String CALL_STATE_BYE="ipxcloud.call.msg.sate.bye";
	static String CALL_EVENT_RMT_INFO="ipxcloud.call.msg.rmtinfo";
	static String CALL_EVENT_CALLID="ipxcloud.call.msg.callid";
	
	
	/**
	 * REG_STATE_* values follow the same scheme under a "reg.msg.sate" stem, while REG_EVENT_STATE
	 * itself uses "state", so the key cannot equal any of its state values.
	 */
	static String REG_EVENT_STATE="ipxcloud.reg.msg.state";
	static String REG_STATE_OK="ipxcloud.reg.msg.sate.ok";
	static String REG_STATE_ING="ipxcloud.reg.msg.sate.ing";
	static String REG_STATE_FAILED="ipxcloud.reg.msg.sate.failed";
	static String REG_EVENT_AID="ipxcloud.reg.msg.accid";
	static String REG_EVENT_INFO="ipxcloud.reg.msg.state.info";
	
	static String SUB_MESSAGE_EVETNT="ipxcloud.sub.msg.event";
}
