// Stand-in for the SIP stack's transport types.
package org.pjsip.pjsua;

/**
 * Only UDP is defined; PJSIP also has TCP, TLS and other transport types.
 */
public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_UDP
}
