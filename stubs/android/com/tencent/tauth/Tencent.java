// Stand-in for the QQ sign-in service: login answers at once, as the service does for a user who agrees, with the
// stand-in's own signed-in account OPENID, which is then the session; a test sets cancel to have the next one cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	public static final String OPENID = "4F1A9C07D2B3E8A65C0E7B19D4F2A830";
	public static boolean cancel;
	private String mOpenId;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/**
	 * Valid here once login set the open ID; the QQ SDK also needs an unexpired access token.
	 */
	public boolean isSessionValid() {
		return mOpenId != null;
	}

	public void logout(Context context) {
		mOpenId = null;
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		if (cancel) {
			cancel = false;
			listener.onCancel();
			return;
		}
		try {
			JSONObject response = new JSONObject().put("openid", OPENID);
			mOpenId = OPENID;
			listener.onComplete(response);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage()));
		}
	}
}
