/*
 * Runs the SIP stack's timer entries on the main looper. schedule posts a delayed task that calls
 * pjsua.pj_timer_fire, and the tasks are kept under a timerId/entryId key so that cancel and
 * destroy can withdraw pending ones. create must run first, because every other method uses the
 * handler it builds.
 */
package cn.melbelix.assistant;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua.pjsua;

/**
 * 协议栈的定时器：在主线程上延时触发定时项
 */
public class TimerWrapper {
	private static Handler handler;
	private static final Map<String, Runnable> tasks = new HashMap<String, Runnable>();

	public static void create(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	public static synchronized int schedule(int timerId, final int entryId, int delayMs) {
		final String key = timerId + "/" + entryId;
		// Cancelling first means that rescheduling the same pair replaces its pending task instead
		// of leaving two.
		cancel(timerId, entryId);
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// This is the same lock as the static synchronized methods. The task removes its
				// own key before firing, so a later cancel finds nothing, and pj_timer_fire then
				// runs outside the lock.
				synchronized (TimerWrapper.class) {
					tasks.remove(key);
				}
				pjsua.pj_timer_fire(entryId);
			}
		};
		tasks.put(key, task);
		handler.postDelayed(task, delayMs);
		return pjsua.PJ_SUCCESS;
	}

	public static synchronized int cancel(int timerId, int entryId) {
		Runnable task = tasks.remove(timerId + "/" + entryId);
		if (task != null) {
			handler.removeCallbacks(task);
		}
		return pjsua.PJ_SUCCESS;
	}

	public static synchronized void destroy() {
		for (Runnable task : tasks.values()) {
			handler.removeCallbacks(task);
		}
		tasks.clear();
	}
}
