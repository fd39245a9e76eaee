/*
 * Starts WeChat authorization as soon as the activity is created, and finishes after onResp in
 * either case. On success the openId is broadcast under wxaccinfo; any failure shows a toast
 * chosen by error code.
 */
package cn.melbelix.assistant.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.melbelix.assistant.R;

import com.tencent.mm.auth.WXAuth;

// 微信登陆：授权成功后把账号id广播给LoginActivity
public class WXEntryActivity extends Activity implements WXAuth.Handler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAuth.sendAuth(this);
	}

	@Override
	public void onResp(int errCode, String openId) {
		if (errCode == WXAuth.ERR_OK) {
			Intent intent = new Intent("weixinloginBroadCast");
			// setPackage limits delivery of the broadcast to this app's own package.
			intent.setPackage(getPackageName());
			intent.putExtra("wxaccinfo", openId);
			sendBroadcast(intent);
		} else {
			Toast.makeText(this, errCode == WXAuth.ERR_USER_CANCEL ? R.string.errcode_cancel
					: errCode == WXAuth.ERR_AUTH_DENIED ? R.string.errcode_deny
							: R.string.errcode_unknown, Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
