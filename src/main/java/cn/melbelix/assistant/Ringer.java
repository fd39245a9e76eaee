/*
 * Plays the default ringtone and a repeating vibration for an incoming call, following the ringer
 * mode read at each ring(). stopRing() undoes both, and isRinging() reports the flag that the
 * other two set; all three run under the instance lock.
 */
package cn.melbelix.assistant;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

/**
 * 来电铃声与振动，按情景模式：静音不响，振动只振，标准响铃并振动
 */
public class Ringer {
	private final Context context;
	private final Vibrator vibrator;
	private Ringtone ringtone;
	private boolean ringing = false;

	public Ringer(Context context) {
		this.context = context;
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public synchronized void ring() {
		int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
		if (mode == AudioManager.RINGER_MODE_SILENT) {
			return;
		}
		ringing = true;
		// The pattern {0, 1000, 1000} with repeat index 0 starts at once, vibrates for 1 s, pauses
		// for 1 s, then loops from the start until stopRing cancels it.
		vibrator.vibrate(new long[] { 0, 1000, 1000 }, 0);
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			ringtone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	public synchronized boolean isRinging() {
		return ringing;
	}

	/**
	 * This can be called when nothing rings: the null check skips the ringtone, and clearing the
	 * field keeps a second call from stopping it again.
	 */
	public synchronized void stopRing() {
		ringing = false;
		vibrator.cancel();
		if (ringtone != null) {
			ringtone.stop();
			ringtone = null;
		}
	}
}
