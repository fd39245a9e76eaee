// Stand-in for the SIP stack's per-call settings.
package org.pjsip.pjsua;

public class pjsua_call_setting {
	/**
	 * Stored but never read, unlike PJSUA.
	 */
	int aud_cnt, vid_cnt, flag;

	public void setAud_cnt(int v) { aud_cnt = v; }
	public void setVid_cnt(int v) { vid_cnt = v; }
	public void setFlag(int v) { flag = v; }
}
