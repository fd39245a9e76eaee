// Stand-in for the Weibo sign-in service: keeps the listener in pending; completes no sign-in by itself,
// a test answers through pending (or through authorizeCallBack, as the returning sign-in screen would).
package com.sina.weibo.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboAuth {
	public static final int REQUEST_CODE = 0x5742;
	public static AuthInfo pendingInfo;
	public static WeiboAuthListener pending;

	public static void authorize(AuthInfo authInfo, WeiboAuthListener listener) {
		pendingInfo = authInfo;
		pending = listener;
	}

	// the sign-in screen's result: RESULT_OK with uid, access_token, expires_in as extras, or a cancel
	public static void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		WeiboAuthListener listener = pending;
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		pending = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	public static class AuthInfo {
		public final String appKey;
		public final String redirectUrl;
		public final String scope;

		public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
			this.appKey = appKey;
			this.redirectUrl = redirectUrl;
			this.scope = scope;
		}
	}
}
