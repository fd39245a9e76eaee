// Stand-in for the WeChat sign-in service: keeps the handler in pending; completes no sign-in by itself,
// a test answers through pending (ERR_OK with the account's openid, or a refusal code).
package com.tencent.mm.auth;

public class WXAuth {
	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = 1;
	public static final int ERR_AUTH_DENIED = 2;
	public static Handler pending;

	public interface Handler {
		void onResp(int errCode, String openId);
	}

	public static void sendAuth(Handler handler) {
		pending = handler;
	}
}
