// Stand-in for the SIP stack's credential data types.
package org.pjsip.pjsua;

public enum pjsip_cred_data_type {
	PJSIP_CRED_DATA_PLAIN_PASSWD;

	public int swigValue() { return ordinal(); }
}
