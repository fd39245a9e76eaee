/*
 * Drives the sign-in screen: email and password login, registration, forgotten-password requests,
 * and third-party sign-in through Weibo, QQ and a WeChat broadcast. Every path ends in
 * GetLoginResult, which calls HttpUtil off the main thread and maps the reply text to a dialog, a
 * form change or a jump to PjSip. A third-party sign-in first stores a derived "uid"/"autopwd"
 * pair in the shared preferences and sends a third-party register request. An "existed" or
 * "succes" reply then makes httpHandler resend the request as a plain login, which uses that
 * stored pair because the THIRDLOGIN flag is set. The loginTag field and the visibility of the
 * login and register buttons together track whether the form is in login or register mode.
 */
package cn.melbelix.assistant.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melbelix.assistant.HttpUtil;
import cn.melbelix.assistant.PJApplication;
import cn.melbelix.assistant.R;
import cn.melbelix.assistant.thirdlogin.AccessTokenKeeper;
import cn.melbelix.assistant.thirdlogin.LoginButton;
import cn.melbelix.assistant.tools.PopDialogUtil;
import cn.melbelix.assistant.wxapi.WXEntryActivity;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.MD5;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{
	
	
	
	
	private final String TAG = "loginactivity";

	private PJApplication mApplication;
	/**
	 * Request code for WXEntryActivity; onActivityResult does not check it, because the WeChat
	 * outcome comes back through the "weixinloginBroadCast" receiver.
	 */
	private static final int WXCODE = 80;

	// 读写用户数据对象
	private SharedPreferences loginfoPreferences;


	
	private String httpReqest;

	
	// 获取提示对话框 
	private PopDialogUtil popUpWindow;

	/**
	 * Starts as the launching intent, whose "scan" extra autoIntent reads; autoIntent then
	 * replaces it with the PjSip intent.
	 */
	private Intent beginIntent;
	// 自动扫描
	private boolean autoscan;
	// 微信登陆的广播
	private BroadcastReceiver mBroadcastReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		Log.d("Login","onCreat");
		mApplication = (PJApplication) getApplication();
		beginIntent = getIntent();
		autoscan = beginIntent.getBooleanExtra("scan", false);
		loginfoPreferences = getSharedPreferences(PJApplication.SHARENAME,
				Activity.MODE_PRIVATE);
	

		initView();
		
		//注册微信登陆的广播
		registerBroadCast();
		
		//注册qq
		mQQAuth = QQAuth.createInstance(PJApplication.mAppid_qq,LoginActivity.this);
		mTencent = Tencent.createInstance(PJApplication.mAppid_qq,this);
	}
	
	//注册微信登陆的广播
	private void registerBroadCast() {
		IntentFilter mIntentFilter = new IntentFilter("weixinloginBroadCast");
		// thirdLogin starts the async request before wxlogin is set, but onPostExecute runs later
		// on the main thread, so the flag is already true when an "existed" reply is handled.
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				//获取微信登陆成功的信息
				thirdLogin(intent.getStringExtra("wxaccinfo"));
				wxlogin = true;
			}
		};
		// From API 33 the receiver is registered as not exported, so only broadcasts sent from
		// inside the app reach it; older releases have no such flag argument.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(mBroadcastReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(mBroadcastReceiver, mIntentFilter);
		}
	}

	// 用户编辑EditText
	private EditText emailText;
	// 用户密码EditText
	private EditText pwdText;
	// 忘记密码
	private TextView forgetView;
	// 立即注册/登陆TextView
	private TextView registerTx;
	// 马上注册Button
	private Button registerBt;
	// 登陆Buttton
	private Button loginBt;
	// 立即注册Layout
	private LinearLayout registerLayout;
	// 徽标Imageview
	private ImageView prodView;
	// 账号信息Layout
	private LinearLayout infoLayout;
	// 输入提示信息
	private TextView tipsView;
	// 登陆标志位(0为登陆，1为注册)
	private int loginTag = 0;
	

	private String thirdLoginID;//第三方登陆id
	/**
	 * Equal to login mode's code, so a resend with this tag takes the ordinary login branch in
	 * doInBackground.
	 */
	final String AUTOLOGINTAG = "0";//自动登陆标志
	final String THIRDREGISTER = "3";  //第三方注册标志
	 
	/**
	 * Appended to the third-party id and password before hashing, giving the third argument of
	 * thirdRegister.
	 */
	final String MD5CHECK = "vocloudandroid";

	// 微博授权回调

	private AuthListener mLoginListener = new AuthListener();

	// QQ用户信息
	private UserInfo mInfo;
	//微博登陆Button
	private LoginButton weiboLoginBt;


	/**
	 * Time of the last back press, used for the 2000 ms double-press exit window in onKeyDown.
	 */
	private long backTime;// 退出标志 
	/**
	 * Only ever set to true, on the first window focus; until then the waiting popup and most
	 * result dialogs are skipped, for example during the auto login started from onStart.
	 */
	private boolean isActivityRunning=false;

	private void initView() {		
		emailText = (EditText) findViewById(R.id.login_email);
		pwdText = (EditText) findViewById(R.id.login_pwd);
		registerTx = (TextView) findViewById(R.id.forgot_login);

		// pwdText软键盘登陆按钮实现
		pwdText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					clickLogin(loginTag + "");
				}
				return true;
			}
		});
		emailText.setText(loginfoPreferences.getString(PJApplication.NAME_REG, ""));
		// The saved password is filled in only when ISREMENBERPWD is true, and that preference
		// defaults to true.
		pwdText.setText(loginfoPreferences.getBoolean(PJApplication.ISREMENBERPWD, true) ? loginfoPreferences.getString(PJApplication.PWD_REG, "") : "");
		prodView = (ImageView) findViewById(R.id.ipx_icon);
		infoLayout = (LinearLayout) findViewById(R.id.login_regiset_info);
		tipsView = (TextView) findViewById(R.id.input_tips);
		forgetView = (TextView) findViewById(R.id.forgot_pwd);
		registerBt = (Button) findViewById(R.id.register);
		loginBt = (Button) findViewById(R.id.login);		
		popUpWindow = new PopDialogUtil(LoginActivity.this);

		// 微博授权分享实例
		WeiboAuth.AuthInfo authInfo = new WeiboAuth.AuthInfo(this, "YOUR_WEIBO_APP_KEY",
				"https://api.weibo.com/oauth2/default.html", "email,follow_app_official_microblog,invitation_write");
		weiboLoginBt = (LoginButton)findViewById(R.id.weibo_login);
		// Authorization results from the Weibo button go to mLoginListener, which turns them into
		// a third-party login.
		weiboLoginBt.setWeiboAuthInfo(authInfo, mLoginListener);
		
		registerLayout = (LinearLayout) findViewById(R.id.login_register_layout);
	}
	
	//用户微信登陆
	public void wxlogin(View view){
		//判断用户是否安装微信
		if(isWebChatInstall()){
			Intent intent = new Intent(LoginActivity.this,WXEntryActivity.class);
			startActivityForResult(intent, WXCODE);
		}else {
			Toast.makeText(LoginActivity.this, R.string.webchat_uninstall, Toast.LENGTH_SHORT).show();
		}
	}
	
	//判断微信是否安装
	private boolean isWebChatInstall(){
		boolean iswebchat = false;
		final PackageManager packageManager = getPackageManager();
		PackageInfo pinfo = null;
		try {
			// getPackageInfo throws NameNotFoundException when the package is missing, so pinfo
			// stays null and the method returns false.
			pinfo = packageManager.getPackageInfo("com.tencent.mm",
					0);
		} catch (PackageManager.NameNotFoundException e) {
			pinfo = null;
			e.printStackTrace();
		}
		if (pinfo != null) {
			iswebchat = true;
		}
		return iswebchat;
	}
	
//	用户qq登陆
	private Tencent mTencent;
	public QQAuth mQQAuth;
	public void qqlogin(View view){
		if(null != mTencent){
			// Any valid QQ session is logged out first, so each tap runs a fresh authorization.
			if(mTencent.isSessionValid())
			{
				mTencent.logout(LoginActivity.this);
			}
			IUiListener listener = new BaseUiListener(){
				@Override
				protected void doComplete(JSONObject values) {
					try {
						String uid = values.getString("openid");
						// The openid is lowercased and prefixed, so "ABC123" becomes "qqabc123";
						// thirdLogin lowercases it again before storing it.
						thirdLoginID = "qq"+uid.toLowerCase();
						thirdLogin(thirdLoginID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			};
			mTencent.login(this, "all", listener);
		} else{
			Log.e("SDKQQAgentPref","mTencent is null");
		}
	}
	
	/**
	 * Casts every completed response to JSONObject and hands it to doComplete, which the anonymous
	 * listener in qqlogin overrides to read "openid".
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			doComplete((JSONObject)response);
		}

		protected void doComplete(JSONObject values) {

			// 返回内容含有access_token，不写入日志
			Log.d("qqlogin", "login complete");
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(LoginActivity.this, "qqlogin error", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "qqlogin cancel", Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * 点击自动跳转事件
	 * 
	 * @param view
	 */
	public void onClick(View view) {
		// While the logo is visible, or on any forgot_login click, a click reveals the form and
		// may switch modes. Otherwise it submits: with the form shown in register mode, tapping
		// register calls clickLogin("1").
		int buttonId = view.getId();
		if (prodView.getVisibility() == View.VISIBLE
				|| view.getId() == R.id.forgot_login) {

			prodView.setVisibility(View.GONE);
			prodView.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			
			
			tipsView.setVisibility(View.VISIBLE);


			// The form takes the logo's current height, so it fills the same space the logo
			// leaves.
			LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					prodView.getHeight());
			infoParams.gravity = Gravity.CENTER;
			infoLayout.setLayoutParams(infoParams);
			infoLayout.setVisibility(View.VISIBLE);
			infoLayout.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			// pwdText has no width until layout has run, so a one-shot global layout listener
			// removes itself and then sizes registerLayout to the password field's width.
			pwdText.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							pwdText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(
									pwdText.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
							registerLayout.setLayoutParams(loginParams);
						}
					});

			switch (buttonId) {
			case R.id.forgot_login:// 立即注册和登陆切换
			case R.id.register:
				registerBt.setVisibility(View.VISIBLE);

				// Switches to register mode only when coming from login mode. It clears both
				// fields, swaps the hints, hides the forgot and login views and sets loginTag to
				// 1.
				if (loginBt.getVisibility() == View.VISIBLE) {
					emailText.setText("");
					pwdText.setText("");
					emailText.setHint(R.string.reg_email_hint);
					pwdText.setHint(R.string.reg_pwd_hint);
					registerTx.setVisibility(View.INVISIBLE);

					forgetView.setVisibility(View.INVISIBLE);
					forgetView.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.push_left_out));
					loginBt.setVisibility(View.GONE);
					loginBt.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.push_right_out));
					emailText.requestFocus();
					loginTag = 1;

				}

				break;
			case R.id.login:
				// Switches back to login mode only from register mode, restoring the saved
				// credentials under the same remember-password rule as initView.
				if (registerBt.getVisibility() == View.VISIBLE) {

					emailText
							.setText(loginfoPreferences.getString(PJApplication.NAME_REG, ""));
					pwdText.setText(loginfoPreferences.getBoolean(PJApplication.ISREMENBERPWD, true) ? loginfoPreferences.getString(PJApplication.PWD_REG, "") : "");
					emailText.setHint(R.string.log_email_hint);
					pwdText.setHint(R.string.log_pwd_hint);
					registerTx.setVisibility(View.VISIBLE);

					forgetView.setVisibility(View.VISIBLE);
					forgetView.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.push_left_in));
					registerBt.setVisibility(View.GONE);
					registerBt.setAnimation(AnimationUtils.loadAnimation(this,
							R.anim.push_left_out));
					emailText.requestFocus();
					loginTag = 0;
				}

				break;
			default:
				break;
			}
		} else {
			clickLogin(loginTag + "");
		}

	}
	private boolean wxlogin=false;
	// 忘记密码
	public void onForgotPwd(View view) {
		switch (view.getId()) {
		case R.id.forgot_pwd:
			// Sent through clickLogin, which skips the password length check for this code but
			// still requires an '@' in the email.
			clickLogin(HttpUtil.CHECKFORGOT);
			break;
		default:
			break;
		}
	}


	/**
	 * 登陆事件
	 * 
	 * @param httpQusest
	 *            0：登陆 1：注册 check_forgot：忘记密码
	 */
	public void clickLogin(String httpQusest) {
		
		Editor writeInfoEditor = loginfoPreferences.edit();
		// Clearing THIRDLOGIN before any request makes a manual submit use the typed fields rather
		// than the stored third-party pair.
		writeInfoEditor.putBoolean(PJApplication.THIRDLOGIN, false);
		writeInfoEditor.commit();
		// Checks run in order. "user" fails on the missing '@', and a 5-character or 19-character
		// password fails the 6 to 18 length check. Either failure shows a tip dialog and sends no
		// request.
		if (!emailText.getText().toString().contains("@")) {
			popUpWindow.showTipsDialog(getResources().getString(R.string.email_error));
		} else if (!httpQusest.equals(HttpUtil.CHECKFORGOT)
				&& (pwdText.getText().toString().length() < 6
				|| pwdText.getText().toString().length() > 18)) {
			popUpWindow.showTipsDialog(getResources().getString(R.string.pwd_error));
		} else {

			loginRequst(httpQusest);
		}

	}

	private void loginRequst(String httpQusest) {
		new GetLoginResult().execute(httpQusest);
	}

	/**
	 * Takes the request code as its only parameter and keeps it in httpQusetCode so onPostExecute
	 * can tell how to read the reply.
	 */
	class GetLoginResult extends AsyncTask<String, Object, String> {
		private String httpQusetCode="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(isActivityRunning){
			popUpWindow.showWaitingPop(getLayoutInflater().inflate( R.layout.login_layout, null));
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// If a request throws before returnString is reassigned, this default is returned
			// unchanged, and onPostExecute matches it exactly to show the network error tip.
			String returnString = "网络验证";
			HttpUtil getHttpUtil = new HttpUtil();
			httpQusetCode = params[0];

			try {
				Editor writeInfoEditor = loginfoPreferences.edit();
				// 进入忘记密码请求
				if (httpQusetCode.equals(HttpUtil.CHECKFORGOT)) {
					httpReqest = HttpUtil.CHECKFORGOT;

					returnString = getHttpUtil.checkForgot(emailText.getText()
							.toString());
				}

				// 第三方注册
				else if (httpQusetCode.equals(THIRDREGISTER)) {
					thirdLoginID = thirdLoginID.toLowerCase();
					// The password is the last PASSWORDLENTH characters of the lowercased id, the
					// same rule thirdLogin uses for "autopwd", so the follow-up login sends the
					// same password that was registered.
					String thirdPassword = thirdLoginID.substring(thirdLoginID
							.length() - PJApplication.PASSWORDLENTH);
					// Committed before the request so that the follow-up login started by
					// httpHandler reads "uid" and "autopwd" instead of the typed fields.
					writeInfoEditor.putBoolean(PJApplication.THIRDLOGIN, true);
					writeInfoEditor.commit();
					returnString = getHttpUtil
							.thirdRegister(
									thirdLoginID,
									thirdPassword,
									MD5.hexdigest(thirdLoginID + thirdPassword
											+ MD5CHECK));
				} else {

					String userName = emailText.getText().toString(), userPasword = pwdText
							.getText().toString();

					// The typed fields are saved before the third-party check, so NAME_REG and
					// PWD_REG hold the field contents even on an automatic login.
					writeInfoEditor.putString(PJApplication.NAME_REG, userName);
					writeInfoEditor.putString(PJApplication.PWD_REG, userPasword);
					writeInfoEditor.commit();
					// 判断第三方登陆
					if (loginfoPreferences.getBoolean(PJApplication.THIRDLOGIN, false)) {
						userName = loginfoPreferences.getString("uid", "");
						userPasword = loginfoPreferences
								.getString("autopwd", "");
					}
					mApplication.ipxUPwd = userPasword;
					// This local shadows the loginTag field. Only numeric codes reach it, because
					// the forgot-password and third-party codes are handled by the earlier
					// branches.
					int loginTag = Integer.parseInt(httpQusetCode);
					// When both credentials are empty, the code itself, for example "0", is
					// returned. That matches none of the reply checks in onPostExecute, so nothing
					// is shown.
					if (TextUtils.isEmpty(userName)
							&& TextUtils.isEmpty(userPasword)) {
						returnString = httpQusetCode;
					} else if (loginTag == 0) {
						returnString = getHttpUtil.login(userName, userPasword);
					} else if (loginTag == 1) {
						returnString = getHttpUtil.register(userName,
								userPasword, "", "");

					}
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("error", "wangluo yichang ");
			}

			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(popUpWindow.isShow()){
				popUpWindow.dissPop();
			}
			// Replies are matched with contains() in this order, so "succes&" is caught before the
			// plain "succes" branch. For example, "succes&name&tok&1&acc" sets token "tok", active
			// state "1" and cloud account "acc". If the name part contains '@', the typed email is
			// used as the user instead.
			if (result.contains("succes&")) {
				String resultStrings[] = result.split("&");
				mApplication.ipxToken = resultStrings[2];
				mApplication.ipxUser = resultStrings[1].contains("@") ? emailText
						.getText().toString() : resultStrings[1];
						mApplication.isIPXActive = resultStrings[3];

						if (resultStrings.length > 4)
							mApplication.cloudAccount = resultStrings[4];
						Editor writeInfoEditor = loginfoPreferences.edit();
						writeInfoEditor.putString(PJApplication.TOKENCODE, mApplication.ipxToken);
						writeInfoEditor.putString(PJApplication.CLOUDACCOUNT,
								mApplication.cloudAccount);
						writeInfoEditor.putString(PJApplication.ACCOUNTSTATE, mApplication.isIPXActive);
						writeInfoEditor.commit();
						popUpWindow.dissPop();
						autoIntent();

			} else if (result.contains("error")) {
				if(isActivityRunning)
				popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_error));
			} else if (result.contains("existed")) {
				if (httpQusetCode.equals(THIRDREGISTER)) {
					// An existing account with a live Weibo token, QQ session or WeChat flag is
					// treated as an account to log into. httpHandler resends the request as a
					// login and wxlogin is reset; otherwise the "existed" tip is shown.
					if(AccessTokenKeeper.readAccessToken(getApplicationContext()).isSessionValid()||mTencent.isSessionValid()||wxlogin){
						httpHandler.sendEmptyMessage(1);
						wxlogin = false;
					}else {
						popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_existed));
					}
				} else {

					popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_existed));
				}

			} else if (result.contains("noreg")) {
				if(isActivityRunning)
					popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_noreg));
			} else if (result.contains("check")) {
				if(isActivityRunning)
					popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_check));
			} else if (result.contains("succes")) {

				// 自动登陆处理
				if (httpQusetCode.equals(THIRDREGISTER)) {
					httpHandler.sendEmptyMessage(1);
				} else if(isActivityRunning) {

					// The same "succes" reply means the reset mail was sent for the
					// forgot-password code, and that registration succeeded for any other code.
					popUpWindow.showTipsDialog(getResources().getString(
							httpQusetCode.equals(HttpUtil.CHECKFORGOT) ? R.string.login_result_send
									: R.string.login_result_reg));

				}
			} else if (result.contains("send")) {
				if(isActivityRunning)
				popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_pwd));
				// The "send" reply puts the form back into login mode, including resetting
				// loginTag to 0.
				forgetView.setVisibility(View.VISIBLE);
				forgetView.setAnimation(AnimationUtils.loadAnimation(
						LoginActivity.this, R.anim.push_left_in));
				registerBt.setVisibility(View.GONE);
				registerBt.setAnimation(AnimationUtils.loadAnimation(
						LoginActivity.this, R.anim.push_left_out));
				loginBt.setVisibility(View.VISIBLE);
				loginBt.setAnimation(AnimationUtils.loadAnimation(
						LoginActivity.this, R.anim.push_left_in));
				loginTag = 0;
			} else if(result.equals("网络验证")){
				popUpWindow.showTipsDialog(getResources().getString(R.string.login_result_neterror));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 微博SSO授权回调
		weiboLoginBt.onActivityResult(requestCode, resultCode, data);


	}

	/**
	 * Reverses the first onClick by showing the logo again and hiding the form. It does not reset
	 * loginTag, so a register mode chosen earlier stays in effect.
	 */
	public void returnHome() {
		prodView.setVisibility(View.VISIBLE);
		prodView.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_in));
		infoLayout.setVisibility(View.GONE);
		infoLayout.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_out));
		registerBt.setVisibility(View.VISIBLE);
		registerBt.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_right_in));
		loginBt.setVisibility(View.VISIBLE);
		loginBt.setAnimation(AnimationUtils.loadAnimation(this,
				R.anim.push_left_in));
		tipsView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With the form shown, back returns to the logo. Otherwise a second press within 2000
			// ms exits: presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms
			// only show the toast again and restart the window.
			if(prodView.getVisibility()==View.GONE){
				returnHome();
			}else {

				long currentTime = System.currentTimeMillis();
				if ((currentTime - backTime) <= 2000) {
					finish();
					System.exit(0);
				} else {
					backTime = currentTime;
					Toast.makeText(LoginActivity.this, "再按一次退出程序",
							Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// 微博登陆授权回调
	private class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// The parsed token is saved through AccessTokenKeeper, which onPostExecute later
			// checks, and the id becomes "weibo" plus the uid; an invalid token is ignored without
			// any message.
			if (mAccessToken != null && mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(getApplicationContext(),
						mAccessToken);
				thirdLoginID = "weibo" + mAccessToken.getUid();
				thirdLogin(thirdLoginID);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this,
					R.string.weibosdk_demo_toast_auth_canceled,
					Toast.LENGTH_SHORT).show();
		}

	}

	// 返回选择
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retFlag;
		if (item.getItemId() == android.R.id.home) {

			returnHome();
			retFlag = true;
		} else {
			retFlag = super.onOptionsItemSelected(item);
		}
		return retFlag;
	}


	// 自动跳转
	private void autoIntent() {
		// Both branches build the same PjSip intent and differ only in copying the launch intent's
		// "scan" extra. finish() then removes this screen so back does not return to it.
		if (!beginIntent.getBooleanExtra("scan", false)) {
			beginIntent = new Intent(LoginActivity.this, PjSip.class);
			beginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			beginIntent.putExtra("scan", false);
		} else {
			beginIntent = new Intent(LoginActivity.this, PjSip.class);
			beginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			beginIntent.putExtra("scan", true);
		}
		startActivity(beginIntent);
		finish();
	}

	// 自动登陆处理
	private Handler httpHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Log.d("Login","handle");
				loginRequst(AUTOLOGINTAG);
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("Login","onds");
		// Pairs with the registration done in onCreate.
		unregisterReceiver(mBroadcastReceiver);
		if(popUpWindow.isShow()){
			popUpWindow.dissPop();
		}
		setIntent(new Intent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("Login","onStart");
		Intent intent = getIntent();
		if (intent != null) {
			// Reads the ISAUTOLOGIN extra, which defaults to true. This runs on every onStart,
			// including the return from WXEntryActivity.
			mApplication.auto_login = intent.getBooleanExtra(PJApplication.ISAUTOLOGIN, true);
		}
		if (mApplication.auto_login&&loginfoPreferences.getBoolean(PJApplication.ISAUTOLOGIN, true)) {
			// The login is sent only when both the intent extra and the saved ISAUTOLOGIN
			// preference are true; it is posted with a 500 ms delay.
			httpHandler.sendEmptyMessageDelayed(1,500);
			Log.d("Login","onStart");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			
				isActivityRunning = hasFocus;
		}
	}
	
	
	/**
	 * 第三方登陆（微博、QQ、微信）
	 */
	public void thirdLogin(String openID){
		
		// Lowercases the id, stores it as "uid" with its last PASSWORDLENTH characters as
		// "autopwd", and then sends the third-party register request. The WeChat broadcast passes
		// its id unchanged, so this is the only place it is lowercased.
		thirdLoginID = openID.toLowerCase();
		Editor qqInfoWriter = loginfoPreferences.edit();
		qqInfoWriter.putString("uid", thirdLoginID);
		qqInfoWriter.putString("autopwd",
				thirdLoginID.substring(thirdLoginID.length() - PJApplication.PASSWORDLENTH));
		qqInfoWriter.commit();
			
		loginRequst(THIRDREGISTER);
	}
	
}
