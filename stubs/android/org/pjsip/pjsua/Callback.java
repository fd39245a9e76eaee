// Stand-in for the SIP stack's callback class: the stack calls these, the app overrides them.
package org.pjsip.pjsua;

public class Callback {
	public void on_setup_audio(int before_init) {}
	public void on_teardown_audio() {}
	public int on_validate_audio_clock_rate(int clock_rate) { return 0; }
	public void on_incoming_call(int acc_id, int call_id, SWIGTYPE_p_pjsip_rx_data rdata) {}
	public void on_call_state(int call_id, pjsip_event e) {}
	public void on_call_media_state(int call_id) {}
	public void on_reg_state(int acc_id) {}
	public void on_subscribe_state(String msgBody) {}
	public int timer_schedule(int id_timer, int id_entry, int msec_delay) { return -1; }
	public int timer_cancel(int id_timer, int id_entry) { return -1; }
}
