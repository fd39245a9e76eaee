/*
 * Main screen after login: onCreate sends the user to LoginActivity when no token is stored,
 * otherwise builds the ad carousel and menu list, binds SipService, registers for new-version
 * broadcasts, then acts on scan, open-search or URL-scheme launch extras. Once the service
 * connects, a login check runs and a PingThread posts a packed speed/loss value to changeHandler,
 * which redraws the network indicator. The carousel advances every 30 seconds through changeAd or
 * on a fling, and radioCheckid keeps the indicator dots in step. Menu items and scan results open
 * MyOwnIPX; onDestroy undoes the binding, receiver and timer.
 */
package cn.melbelix.assistant.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.melbelix.assistant.PJApplication;
import cn.melbelix.assistant.PJBTMessage;
import cn.melbelix.assistant.R;
import cn.melbelix.assistant.SipService;
import cn.melbelix.assistant.tools.PopDialogUtil;
import cn.melbelix.assistant.tools.ShortCutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host Sip Service and Show Main Operate Window
 * 
 */
public class PjSip extends Activity implements GestureDetector.OnGestureListener, AdapterView.OnItemClickListener {
	/**
	 * Request types put into the INTENTFROM extra for MyOwnIPX; the first four equal the menu list
	 * positions, so onItemClick passes the clicked position straight through.
	 */
	public final static int IPXPERSION = 0;
	public final static int IPXPUBLIC = 1;
	public final static int IPXCREATES = 2;
	public final static int IPXHELP = 3;
	public final static int IPXCALLING = 6;
	public final static int IPXSETTING = 5;
	public final static int IPXSCANCODE = 7;
	public final static int IPXFROMINTENT = 10;
	/**
	 * An account counts as active when the stored state string contains this value; it decides the
	 * lock icons, the grey text and whether the first two menu items open.
	 */
	public final static String ACTIVEACC = "1";

	private ViewFlipper topPicFlipper;
	private RadioGroup tipsGroup; // tips group in ad layout
	private TextView tipsTextView;
	private Intent serverIntent; // service
	private TextView netspeedTx;
	private ListView contentListView;
	private GestureDetector detector;
	private SipService myService;// 服务类引用

	private PopDialogUtil tipsDialogUtil; // 更新提示框

	private PJApplication mApplication;
	private BroadcastReceiver versionChangeBc;

	private SharedPreferences accInfoPreferences;

	private String statusText;

	private boolean created = false;
	/**
	 * True between onResume and onPause; the version receiver shows its dialog only while this is
	 * set.
	 */
	private boolean isVisible = false;

	private int[] iconID = { R.drawable.main_person, R.drawable.main_pub, R.drawable.main_call, R.drawable.main_answer,
			R.drawable.main_help };

	/**
	 * Index of the checked indicator dot, kept in step with the flipper's current child by
	 * checkNext and checkPrevious.
	 */
	private int radioCheckid = 0; // radiobutton index
	/**
	 * Time of the last Back press in milliseconds; it starts at 0, so the first press never exits.
	 */
	private long backTime;
	/**
	 * Created on the main thread, so messages from the PingThread are handled there. obj must read
	 * as an integer in the speed*10+loss form; a null obj is ignored and non-numeric text would
	 * throw NumberFormatException.
	 */
	private Handler changeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				int result = Integer.parseInt(msg.obj.toString());
				refreshNetSpeedView(result);
			}
		}
	};

	/**
	 * Advances the carousel and its dot, then reposts itself, giving a 30-second cycle that runs
	 * until onDestroy removes it.
	 */
	private Runnable changeAd = new Runnable() {
		@Override
		public void run() {
			topPicFlipper.showNext();
			checkNext();	
			changeHandler.postDelayed(changeAd, 30000);
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		Log.d("pjsip", "PJSIP on create");
		mApplication = (PJApplication) getApplication();

		// Check Login Info
		accInfoPreferences = getSharedPreferences(PJApplication.SHARENAME, 0);
		Intent startIntent = getIntent();
		// Without a saved token the launch intent, extras included, is redirected to LoginActivity
		// and this screen closes before any view or service setup; onDestroy relies on
		// serverIntent staying null in that case.
		if (startIntent != null && (!accInfoPreferences.contains(PJApplication.TOKENCODE))) {
			startIntent.setClass(this, LoginActivity.class);
			startActivity(startIntent);
			finish();
		} else {
			initView();

			// Start sip service
			if (serverIntent == null) {
				serverIntent = new Intent(this, SipService.class);
			}
			// BIND_AUTO_CREATE starts SipService if needed; the rest of startup continues in
			// serviceConnection.onServiceConnected.
			bindService(serverIntent, serviceConnection, BIND_AUTO_CREATE);
			registerBroadcast();

			// 检测到二维码参数，自动触发扫描事件
			if (startIntent != null && startIntent.getBooleanExtra("scan", false)) {
				startScan();
			} else if (startIntent != null && startIntent.getBooleanExtra("opensearch", false)) {
				// 触屏搜索配置有我的ID界面
				intentToMyIpx(startIntent.getStringExtra("openid"), IPXFROMINTENT);
			} else if (Intent.ACTION_VIEW.equals(startIntent.getAction())) {
				// handle Url Scheme
				Uri uri = startIntent.getData();
				if (uri != null) {
					boolean isOpenSearch = uri.getBooleanQueryParameter("opensearch", false);
					if (isOpenSearch) {
						String openid = uri.getQueryParameter("openid");
						// URL-scheme opens pass IPXSCANCODE while the opensearch extra passes
						// IPXFROMINTENT, so the two routes send different SCANRESULT values.
						intentToMyIpx(openid, IPXSCANCODE);
					}
				}
			}
		}
	}

	/**
	 * Decodes the Base64 id with the platform default charset and opens MyOwnIPX. If the id is
	 * missing or the Base64 is invalid, this activity finishes instead.
	 */
	public void intentToMyIpx(String base64Id, int type) {
		Intent resultIntent = new Intent();
		try {
			byte[] nameStream = Base64.decode(base64Id, Base64.DEFAULT);
			resultIntent.putExtra(PJApplication.SCANEXTNAME, new String(nameStream));
			// Every request from here is marked IPXPUBLIC in INTENTFROM; the caller's type goes
			// into SCANRESULT.
			resultIntent.putExtra(PJApplication.INTENTFROM, IPXPUBLIC);
			resultIntent.putExtra(PJApplication.SCANRESULT, type);
			resultIntent.setClass(this, MyOwnIPX.class);
			startActivity(resultIntent);
		} catch (IllegalArgumentException | NullPointerException e) {
			// 没有 id 或 base64 解码错误，无法继续操作
			finish();
		}
	}

	private void registerBroadcast() {
		// Reacts only when the broadcast carries hasNewVersion=true and the screen is in front;
		// broadcasts received in the background are dropped, not queued.
		versionChangeBc = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean hasNewVersion = intent.getBooleanExtra("hasNewVersion", false);
				if (hasNewVersion && isVisible) {
					tipsDialogUtil.showNewVDialog();
				}
			}
		};
		IntentFilter broadCastFilter = new IntentFilter();
		broadCastFilter.addAction(PJBTMessage.ACION_NEW_VERSION);

		registerReceiver(versionChangeBc, broadCastFilter);
	}

	private void initView() {
		// Account fields are loaded from preferences only when the application has no user yet, so
		// values already in memory win. Third-party logins store user and password under uid and
		// autopwd instead of the regular keys.
		if (TextUtils.isEmpty(mApplication.ipxUser)) {
			mApplication.ipxToken = accInfoPreferences.getString(PJApplication.TOKENCODE, "");
			boolean isThirdLogin = accInfoPreferences.getBoolean(PJApplication.THIRDLOGIN, false);
			mApplication.ipxUser = accInfoPreferences.getString(isThirdLogin ? "uid" : PJApplication.NAME_REG, "");
			mApplication.ipxUPwd = accInfoPreferences.getString(isThirdLogin ? "autopwd" : PJApplication.PWD_REG, "");
			mApplication.isIPXActive = accInfoPreferences.getString(PJApplication.ACCOUNTSTATE, "");
			mApplication.cloudAccount = accInfoPreferences.getString(PJApplication.CLOUDACCOUNT, "");
		}

		topPicFlipper = (ViewFlipper) findViewById(R.id.top_pic_animi);
		tipsGroup = (RadioGroup) findViewById(R.id.change_tips);
		detector = new GestureDetector(this, this);
		// addImageView also adds one indicator dot per image, so the dots match the flipper
		// children that checkNext and checkPrevious wrap over.
		topPicFlipper.addView(addImageView(R.drawable.ad_1));
		topPicFlipper.addView(addImageView(R.drawable.ad_2));
		topPicFlipper.addView(addImageView(R.drawable.ad_3));
		netspeedTx = (TextView) findViewById(R.id.netspeed);
		// The first automatic advance is scheduled 30 seconds out; changeAd reschedules itself
		// after that.
		changeHandler.postDelayed(changeAd, 30000);

		// Needs tipsGroup to have at least radioCheckid+1 children, which the three addImageView
		// calls above provide.
		tipsGroup.check(tipsGroup.getChildAt(radioCheckid).getId());
		findViewById(R.id.need_active_tips).setVisibility(mApplication.isIPXActive.contains(ACTIVEACC) ? View.GONE : View.VISIBLE);

		contentListView = (ListView) findViewById(R.id.content_list);
		// Four rows in fixed order; their positions are the values onItemClick sends as
		// INTENTFROM. Rows 0 and 1 show a lock icon when the account is inactive.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("itemsrc", mApplication.isIPXActive.contains(ACTIVEACC) ? R.drawable.main_person : R.drawable.main_lock);
		map.put("itemname", getResources().getString(R.string.title0));
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("itemsrc", mApplication.isIPXActive.contains(ACTIVEACC) ? R.drawable.main_pub : R.drawable.main_lock);
		map.put("itemname", getResources().getString(R.string.title1));
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("itemsrc", R.drawable.main_answer);
		map.put("itemname", getResources().getString(R.string.title2));
		list.add(map);
		map = new HashMap<String, Object>();
		map.put("itemsrc", R.drawable.main_help);
		map.put("itemname", getResources().getString(R.string.title3));
		list.add(map);

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, list, R.layout.content_item,
				new String[] { "itemsrc", "itemname" }, new int[] { R.id.item_icon, R.id.item_name }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Greys the text of rows 0 and 1 for inactive accounts before the base adapter
				// binds icon and name; inflating here when convertView is null hands the base
				// class a view to reuse, so the colour is kept.
				switch (position) {
				case 0:
				case 1:
					if (!mApplication.isIPXActive.contains(ACTIVEACC)) {
						if (convertView == null) {
							convertView = getLayoutInflater().inflate(R.layout.content_item, null);
						}
						((TextView) convertView.findViewById(R.id.item_name))
								.setTextColor(getResources().getColor(R.color.lighter_gray));
					}
					break;
				default:
					break;
				}

				return super.getView(position, convertView, parent);
			}
		};
		contentListView.setAdapter(simpleAdapter);
		contentListView.setOnItemClickListener(this);

		tipsDialogUtil = new PopDialogUtil(this);
	}

	public void checkNext() {
		// Example with three dots: radioCheckid 2 becomes 3, equals the child count, and wraps to
		// 0.
		radioCheckid++;
		if (radioCheckid >= tipsGroup.getChildCount()) {
			radioCheckid = 0;
		}
		tipsGroup.check(tipsGroup.getChildAt(radioCheckid).getId());
	}

	public void checkPrevious() {
		// Wraps from 0 back to the last dot, childCount - 1.
		radioCheckid--;
		if (radioCheckid < 0) {
			radioCheckid = tipsGroup.getChildCount() - 1;
		}
		tipsGroup.check(tipsGroup.getChildAt(radioCheckid).getId());
	}

	private View addRadioButton() {
		RadioButton iv = new RadioButton(this);
		iv.setBackgroundResource(R.drawable.guide_round);
		// The transparent button drawable leaves only the guide_round background visible, and
		// setClickable(false) keeps the dots display-only so the carousel alone drives them.
		iv.setButtonDrawable(android.R.color.transparent);
		iv.setPadding(10, 10, 10, 10);
		iv.setClickable(false);
		return iv;

	}

	private View addImageView(int id) {
		ImageView iv = new ImageView(this);
		iv.setBackgroundResource(id);
		tipsGroup.addView(addRadioButton());
		return iv;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("pjsip.class", "on Resume");
		isVisible = true;
		// Redraws from the last stored value, so the indicator shows the previous result before a
		// new ping arrives.
		refreshNetSpeedView(mApplication.net_speed_lost);
	}

	public void refreshNetSpeedView(int result) {
		// result packs speed*10 plus a loss digit: 1203 gives speed 120 and loss 3. It is stored
		// on the application so onResume can redraw it.
		mApplication.net_speed_lost = result;
		int speed = result / 10;
		int lost = result % 10;
		// First a level is picked by speed alone: below 80 good, below 150 normal, below 250 bad,
		// otherwise error.
		if (speed < 80) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_good), null, null, null);
			netspeedTx.setText(R.string.net_speed_green);
		} else if (speed < 150) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_normal), null, null, null);
			netspeedTx.setText(R.string.net_speed_qing);
		} else if (speed < 250) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_bad), null, null, null);
			netspeedTx.setText(R.string.net_speed_orange);
		} else {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_erro), null, null, null);
			netspeedTx.setText(R.string.net_speed_red);
		}
		// Loss only downgrades readings with speed under 100: loss 1 turns them to normal, loss 2
		// to 5 to error. E.g. 453 is speed 45, green at first, then red for loss 3. Loss 0 or
		// above 5, or speed 100 and up, keeps the speed-based level.
		switch (lost) {
		case 0:
			break;
		case 1:
			if (speed < 100) {
				netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_normal), null, null, null);
				netspeedTx.setText(R.string.net_speed_qing);
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			if (speed < 100) {
				netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_erro), null, null, null);
				netspeedTx.setText(R.string.net_speed_red);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.quit:
			// Stop services
			Intent quitServices = new Intent(this, SipService.class);
			stopService(quitServices);
			break;
		default:
			break;
		}
		// Returning false lets the menu system carry on with its default handling after the quit
		// item stops SipService.
		return false;
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.top_edit: // Online Setting
			Intent newIntent = new Intent(this, MyOwnIPX.class);
			newIntent.putExtra(PJApplication.INTENTFROM, IPXSETTING);
			// Request code 0: an OK result for it reaches the logout branch of onActivityResult.
			startActivityForResult(newIntent, 0);
			break;
		case R.id.code_scan:
			startScan();
		default:
			break;
		}
	}

	public void startScan() {
		// Tells CaptureActivity to deliver its result to MyOwnIPX; request code 18 marks the scan
		// in onActivityResult. The activity's intent is then replaced with an empty one, so the
		// scan extra is no longer seen through getIntent().
		CaptureActivity.setResultClass(MyOwnIPX.class);
		startActivityForResult(new Intent(this, CaptureActivity.class), 18);
		setIntent(new Intent());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A successful scan may offer a home-screen shortcut; an OK
		// result from any other request, such as the settings screen opened with code 0, logs out
		// to LoginActivity with auto-login off.
		switch (resultCode) {
		case RESULT_OK:
			if (requestCode==18) {
				//扫描成功，尝试添加桌面快捷方式
				if(!accInfoPreferences.getBoolean(PJApplication.NEEDSHORTCUT, false) && !ShortCutUtils.hasShortcut(this)){
					final PopDialogUtil tipsDialog = new PopDialogUtil(this);
					tipsDialog.showDialog(getResources().getString(R.string.create_cut_tips), true, new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ShortCutUtils.addShortcut(PjSip.this);
							SharedPreferences.Editor record=accInfoPreferences.edit();
							record.putBoolean(PJApplication.NEEDSHORTCUT, true);
							record.commit();
							tipsDialog.dissPop();
						}
					});
				}
			}else{
				// 退出登录
				Intent quitIntent = new Intent(this, LoginActivity.class);
				quitIntent.putExtra(PJApplication.ISAUTOLOGIN, false);
				startActivity(quitIntent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	// 检查服务是否运行
	public boolean isServiceRun() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 100 running services for the given class name.
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager.getRunningServices(100);
		for (int i = 0; i < runningServiceInfos.size(); i++) {
			if ("com.sdk.pjsipdemo.SipService".equals(runningServiceInfos.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// serverIntent is non-null only when onCreate took the logged-in branch and bound the
		// service, so the login-redirect path never unbinds.
		if (serverIntent != null & serviceConnection != null) {
			unbindService(serviceConnection);
		}
		if (versionChangeBc != null)
			unregisterReceiver(versionChangeBc);
		// Stops the 30-second carousel loop so changeAd does not touch views after the activity is
		// gone.
		changeHandler.removeCallbacks(changeAd);
	}

	// 两次点击返回才会退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			long t = System.currentTimeMillis();
			// Two Back presses within 2000 ms close the activity and end the process; otherwise
			// the time is saved and a toast asks for a second press. Back is always consumed here.
			if (t - backTime <= 2000) {
				finish();
				System.exit(0);
			} else {
				backTime = t;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A horizontal fling longer than 120 px picks the direction: a finger moving left shows
		// the next ad and a finger moving right the previous one, each with its own slide
		// animation and dot update.
		if (e1.getX() - e2.getX() > 120) {
			topPicFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			topPicFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			topPicFlipper.showNext();
			checkNext();
			return true;
		} else if (e1.getX() - e2.getX() < -120) {
			topPicFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			topPicFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			topPicFlipper.showPrevious();
			checkPrevious();
			return true;
		}

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * The PingThread started on connect posts to changeHandler, so the network indicator is
	 * refreshed after each bind.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// 取消绑定时，把引用设置为null
			myService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// 绑定成功后，取得SipService的引用
			myService = ((SipService.ServerBinder) service).getService();

			// try login
			mApplication.CheckLogin();
			Thread checkNet = new PingThread(changeHandler);
			checkNet.start();
		}
	};

	/**
	 * 监听滑动
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Gestures go to the detector only while the carousel is not GONE; the detector calls back
		// into onFling above.
		return topPicFlipper.getVisibility() == View.GONE ? false : detector.onTouchEvent(event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Intent startIntent = new Intent(this, MyOwnIPX.class);
		// The list position is sent as the request type, matching the IPX constants. Positions 0
		// and 1 fall through to startActivity only for active accounts; other positions always
		// open MyOwnIPX.
		startIntent.putExtra(PJApplication.INTENTFROM, position);
		switch (position) {
		case IPXPERSION:
		case IPXPUBLIC:
			if (!mApplication.isIPXActive.contains(ACTIVEACC))
				break;
		default:
			startActivity(startIntent);
			break;
		}
	}
}
