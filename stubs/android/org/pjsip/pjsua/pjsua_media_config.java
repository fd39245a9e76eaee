// Stand-in for the SIP stack's media settings.
package org.pjsip.pjsua;

public class pjsua_media_config {
	/**
	 * Stored only; no media or echo settings are applied as in PJSUA.
	 */
	int no_vad, quality, channel_count, snd_clock_rate, enable_ice, enable_turn, ec_tail_len, ec_options, clock_rate,
			audio_frame_ptime;

	public void setNo_vad(int v) { no_vad = v; }
	public void setQuality(int v) { quality = v; }
	public void setChannel_count(int v) { channel_count = v; }
	public void setSnd_clock_rate(int v) { snd_clock_rate = v; }
	public void setEnable_ice(int v) { enable_ice = v; }
	public void setEnable_turn(int v) { enable_turn = v; }
	public void setEc_tail_len(int v) { ec_tail_len = v; }
	public void setEc_options(int v) { ec_options = v; }
	public void setClock_rate(int v) { clock_rate = v; }
	public void setAudio_frame_ptime(int v) { audio_frame_ptime = v; }
}
