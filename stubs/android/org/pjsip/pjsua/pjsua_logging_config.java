// Stand-in for the SIP stack's logging settings.
package org.pjsip.pjsua;

public class pjsua_logging_config {
	/**
	 * Stored only; nothing is logged.
	 */
	long level, console_level;
	int msg_logging;

	public void setLevel(long v) { level = v; }
	public void setConsole_level(long v) { console_level = v; }
	public void setMsg_logging(int v) { msg_logging = v; }
}
