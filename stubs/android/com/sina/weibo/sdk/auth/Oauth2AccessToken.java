// Stand-in for the Weibo sign-in service's token: holds what the sign-in answered; it signs no one in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
	private final String mUid;
	private final String mToken;
	private final long mExpiresTime;

	public Oauth2AccessToken(String uid, String token, long expiresTime) {
		mUid = uid;
		mToken = token;
		mExpiresTime = expiresTime;
	}

	// expires_in: seconds from now
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		if (values == null || values.get("expires_in") == null) {
			return null;
		}
		return new Oauth2AccessToken(values.getString("uid"), values.getString("access_token"),
				System.currentTimeMillis() + Long.parseLong(values.get("expires_in").toString()) * 1000);
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getUid() {
		return mUid;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
