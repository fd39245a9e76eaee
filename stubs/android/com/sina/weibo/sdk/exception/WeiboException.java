// Stand-in for the Weibo sign-in service's failure; completes no sign-in by itself.
package com.sina.weibo.sdk.exception;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
