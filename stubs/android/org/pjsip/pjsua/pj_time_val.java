// Stand-in for the SIP stack's time value.
package org.pjsip.pjsua;

public class pj_time_val {
	private final int sec;

	pj_time_val(int sec) { this.sec = sec; }
	public int getSec() { return sec; }
}
