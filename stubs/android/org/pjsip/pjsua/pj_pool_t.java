// Stand-in for the SIP stack's memory pool (the Java stand-in allocates nothing from it).
package org.pjsip.pjsua;

public class pj_pool_t {}
