// Stand-in for the SIP stack's call information, filled by pjsua.call_get_info.
package org.pjsip.pjsua;

/**
 * pjsua's SWIG class holds more call fields; this stub keeps six.
 */
public class pjsua_call_info {
	pjsip_inv_state state;
	pjsua_call_media_status media_status;
	pjsip_status_code last_status;
	int conf_slot;
	pj_str_t remote_info;
	pj_time_val connect_duration;

	public pjsip_inv_state getState() { return state; }
	public pjsua_call_media_status getMedia_status() { return media_status; }
	public pjsip_status_code getLast_status() { return last_status; }
	public int getConf_slot() { return conf_slot; }
	public pj_str_t getRemote_info() { return remote_info; }
	public pj_time_val getConnect_duration() { return connect_duration; }
}
