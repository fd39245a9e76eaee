/*
 * Saves a Weibo OAuth2 token's uid, access token and expiry time to a private SharedPreferences
 * file, and rebuilds a token from the same three keys.
 */
package cn.melbelix.assistant.thirdlogin;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

// 微博Token保存在自己的SharedPreferences中
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// commit writes synchronously, so a read straight afterwards sees these values.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("uid", token.getUid())
				.putString("access_token", token.getToken())
				.putLong("expires_time", token.getExpiresTime())
				.commit();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Keys that are missing, as before any write, fall back to the defaults given here.
		return new Oauth2AccessToken(pref.getString("uid", ""),
				pref.getString("access_token", ""), pref.getLong("expires_time", 0));
	}
}
