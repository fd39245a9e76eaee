// Stand-in for the WeChat sign-in service: sendAuth answers at once, as the service does for a user who agrees,
// ERR_OK with the stand-in's own signed-in account OPENID; a test sets refuse to a refusal code for the next answer.
package com.tencent.mm.auth;

public class WXAuth {
	public static final int ERR_OK = 0;
	public static final int ERR_USER_CANCEL = 1;
	public static final int ERR_AUTH_DENIED = 2;
	public static final String OPENID = "oWx7Qe2Lk9Dz4Hm1Tb6Rc3Nf8Ys5";
	public static int refuse = ERR_OK;

	public interface Handler {
		void onResp(int errCode, String openId);
	}

	public static void sendAuth(Handler handler) {
		int errCode = refuse;
		refuse = ERR_OK;
		handler.onResp(errCode, errCode == ERR_OK ? OPENID : null);
	}
}
