// Stand-in for the SIP stack's status codes (those the app and its far end use).
package org.pjsip.pjsua;

public enum pjsip_status_code {
	PJSIP_SC_RINGING(180), PJSIP_SC_PROGRESS(183), PJSIP_SC_OK(200), PJSIP_SC_BUSY_HERE(486),
	PJSIP_SC_REQUEST_TERMINATED(487), PJSIP_SC_DECLINE(603);

	private final int code;

	pjsip_status_code(int code) { this.code = code; }

	/** The constant for a code, or null for a code not listed. */
	public static pjsip_status_code swigToEnum(int code) {
		// Null here, where SWIG-generated enums throw IllegalArgumentException.
		for (pjsip_status_code s : values())
			if (s.code == code)
				return s;
		return null;
	}
}
