// Stand-in for the SIP stack's user agent settings.
package org.pjsip.pjsua;

public class pjsua_config {
	pj_str_t user_agent;
	/**
	 * Stored only; nothing here acts on these values as PJSUA would.
	 */
	int max_calls, cb, nat_type_in_sdp, nameserver_count, stun_srv_cnt, outbound_proxy_cnt;
	private pjsip_timer_setting timer_setting = new pjsip_timer_setting();

	public void setUser_agent(pj_str_t v) { user_agent = v; }
	public void setMax_calls(int v) { max_calls = v; }
	public void setCb(int v) { cb = v; }
	public void setNat_type_in_sdp(int v) { nat_type_in_sdp = v; }
	public void setNameserver_count(int v) { nameserver_count = v; }
	public void setStun_srv_cnt(int v) { stun_srv_cnt = v; }
	public void setOutbound_proxy_cnt(int v) { outbound_proxy_cnt = v; }
	public pjsip_timer_setting getTimer_setting() { return timer_setting; }
	public void setTimer_setting(pjsip_timer_setting v) { timer_setting = v; }
}
