// Stand-in for the SIP stack's transport settings.
package org.pjsip.pjsua;

public class pjsua_transport_config {
	/**
	 * No port is ever bound.
	 */
	int port;

	public void setPort(int v) { port = v; }
}
