// Stand-in for the SIP stack's account credential.
package org.pjsip.pjsua;

public class pjsip_cred_info {
	pj_str_t realm, username, data;
	int data_type;

	public void setRealm(pj_str_t v) { realm = v; }
	public void setUsername(pj_str_t v) { username = v; }
	public void setData_type(int v) { data_type = v; }
	public void setData(pj_str_t v) { data = v; }
}
