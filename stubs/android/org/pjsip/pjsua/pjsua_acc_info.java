// Stand-in for the SIP stack's account information, filled by pjsua.acc_get_info.
package org.pjsip.pjsua;

public class pjsua_acc_info {
	/**
	 * Only the registration status is kept, not PJSUA's other account details.
	 */
	pjsip_status_code status;
	pj_str_t status_text;

	public pjsip_status_code getStatus() { return status; }
	public pj_str_t getStatus_text() { return status_text; }
}
