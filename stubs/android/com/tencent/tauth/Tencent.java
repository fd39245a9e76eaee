// Stand-in for the QQ sign-in service: keeps the login listener in pending; completes no sign-in by itself,
// a test answers through pending (a JSONObject with openid, a UiError, or a cancel). The openid answered is the session.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Tencent {
	public static IUiListener pending;
	private String mOpenId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		return mOpenId != null;
	}

	public void logout(Context context) {
		mOpenId = null;
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		pending = new IUiListener() {
			@Override
			public void onComplete(Object response) {
				mOpenId = ((JSONObject) response).optString("openid", null);
				listener.onComplete(response);
			}

			@Override
			public void onError(UiError e) {
				listener.onError(e);
			}

			@Override
			public void onCancel() {
				listener.onCancel();
			}
		};
	}
}
