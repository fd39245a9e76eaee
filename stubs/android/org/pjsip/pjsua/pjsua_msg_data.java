// Stand-in for the SIP stack's extra message data: the headers added to a request.
package org.pjsip.pjsua;

import java.util.HashMap;
import java.util.Map;

public class pjsua_msg_data {
	/**
	 * Only headers are kept, no message body.
	 */
	final Map<String, String> headers = new HashMap<String, String>();
}
