/*
 * Answers a broadcast by writing one debug log line; it changes no state.
 */
package cn.melbelix.assistant.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ReceiverG729 extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("G729","启用G729");
	}

}
