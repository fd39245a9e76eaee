// Stand-in for the SIP stack's received-message handle (opaque to the app).
package org.pjsip.pjsua;

public class SWIGTYPE_p_pjsip_rx_data {}
