// Stand-in for the SIP stack's event handle (opaque to the app).
package org.pjsip.pjsua;

public class pjsip_event {}
