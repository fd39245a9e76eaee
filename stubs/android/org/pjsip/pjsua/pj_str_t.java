// Stand-in for the SIP stack's string type.
package org.pjsip.pjsua;

public class pj_str_t {
	private final String ptr;

	pj_str_t(String ptr) { this.ptr = ptr; }
	public String getPtr() { return ptr; }
	public int getSlen() { return ptr.length(); }
}
