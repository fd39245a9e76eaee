/*
 * Holds the fixed OAuth settings used for Weibo login: the app key, the redirect page, which must
 * match the registered one, and the requested scopes.
 */
package cn.melbelix.assistant.thirdlogin;

public interface Constants {
	/** 在微博开发者平台申请到的App Key */
	public static final String APP_KEY = "YOUR_APP_KEY";

	/**
	 * 与App注册时填写的“授权回调页”的值相同
	 * */
	public static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

	/**
	 * 授权范围
	 * */
	public static final String SCOPE = "email,follow_app_official_microblog,invitation_write";
}
