// Stand-in for the Weibo sign-in service: authorize answers at once, as the service does for a user who agrees,
// with the stand-in's own signed-in account UID (a token for a day); a test sets cancel to have the next one cancelled.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WeiboAuth {
	public static final String UID = "5500042001";
	public static boolean cancel;

	public static void authorize(AuthInfo authInfo, WeiboAuthListener listener) {
		if (cancel) {
			cancel = false;
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("uid", UID);
		values.putString("access_token", "token" + UID);
		values.putString("expires_in", "86400");
		listener.onComplete(values);
	}

	// authorize has answered already: no sign-in screen returns a result
	public static void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}

	public static class AuthInfo {
		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		}
	}
}
