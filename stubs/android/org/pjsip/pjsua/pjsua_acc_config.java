// Stand-in for the SIP stack's account settings.
package org.pjsip.pjsua;

public class pjsua_acc_config {
	pj_str_t id, reg_uri;
	/**
	 * Apart from reg_timeout and reg_delay_before_refresh, these are stored only, unlike PJSUA,
	 * which acts on them.
	 */
	int reg_timeout, reg_delay_before_refresh, reg_retry_interval, ka_interval, proxy_cnt, cred_count, reg_use_proxy,
			use_rfc5626, register_on_acc_add;
	pjsip_cred_info cred_info = new pjsip_cred_info();

	public void setId(pj_str_t v) { id = v; }
	public void setReg_uri(pj_str_t v) { reg_uri = v; }
	public void setReg_timeout(int v) { reg_timeout = v; }
	public void setReg_delay_before_refresh(int v) { reg_delay_before_refresh = v; }
	public void setReg_retry_interval(int v) { reg_retry_interval = v; }
	public void setKa_interval(int v) { ka_interval = v; }
	public void setProxy_cnt(int v) { proxy_cnt = v; }
	public void setCred_count(int v) { cred_count = v; }
	public void setReg_use_proxy(int v) { reg_use_proxy = v; }
	public void setUse_rfc5626(int v) { use_rfc5626 = v; }
	public void setRegister_on_acc_add(int v) { register_on_acc_add = v; }
	public pjsip_cred_info getCred_info() { return cred_info; }
	public void setCred_info(pjsip_cred_info v) { cred_info = v; }
}
