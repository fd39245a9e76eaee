// Stand-in for the SIP stack's session timer settings.
package org.pjsip.pjsua;

public class pjsip_timer_setting {
	int min_se, sess_expires;

	public void setMin_se(int v) { min_se = v; }
	public void setSess_expires(int v) { sess_expires = v; }
}
