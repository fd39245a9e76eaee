// Stand-in for the SIP stack's extra (codec) settings.
package org.pjsip.pjsua;

public class csipsimple_config {
	private final dynamic_factory[] extra_aud_codecs = { new dynamic_factory() };
	long extra_aud_codecs_cnt;

	public dynamic_factory[] getExtra_aud_codecs() { return extra_aud_codecs; }
	public void setExtra_aud_codecs_cnt(long v) { extra_aud_codecs_cnt = v; }
}
