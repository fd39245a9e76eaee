/*
 * A button that starts Weibo authorization on click once it has been given auth info and a
 * listener. The hosting activity hands its results to onActivityResult.
 */
package cn.melbelix.assistant.thirdlogin;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

// 微博登陆按钮：点击开始微博授权
public class LoginButton extends Button implements View.OnClickListener {
	private WeiboAuth.AuthInfo mAuthInfo;
	private WeiboAuthListener mAuthListener;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setWeiboAuthInfo(WeiboAuth.AuthInfo authInfo, WeiboAuthListener authListener) {
		mAuthInfo = authInfo;
		mAuthListener = authListener;
	}

	@Override
	public void onClick(View v) {
		// setWeiboAuthInfo must run before the first click; otherwise both fields are still null
		// here.
		WeiboAuth.authorize(mAuthInfo, mAuthListener);
	}

	// 微博SSO授权回调
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Nothing else in this class routes the activity result to WeiboAuth, so the host activity
		// must call this method.
		WeiboAuth.authorizeCallBack(requestCode, resultCode, data);
	}
}
