// Stand-in for the SIP stack's constants.
package org.pjsip.pjsua;

/**
 * Only a few of PJSUA's constants are declared.
 */
public interface pjsuaConstants {
	int PJ_SUCCESS = 0;
	int PJ_FALSE = 0;
	int PJ_TRUE = 1;
	int PJSUA_DEFAULT_CLOCK_RATE = 16000;
	int WRAPPER_CALLBACK_STRUCT = 1;
}
