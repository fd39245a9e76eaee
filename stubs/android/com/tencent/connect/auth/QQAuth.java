// Stand-in for the QQ sign-in service's app handle; completes no sign-in by itself.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {
	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}
}
