// Stand-in for the SIP stack's call media states.
package org.pjsip.pjsua;

public enum pjsua_call_media_status {
	/**
	 * PJSUA's hold and error states are missing.
	 */
	PJSUA_CALL_MEDIA_NONE, PJSUA_CALL_MEDIA_ACTIVE;

	public int swigValue() { return ordinal(); }
}
