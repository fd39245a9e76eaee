/*
 * Runs one screen that switches between five views: a personal list of servers, a public-server
 * search, a temporary call session, a help page and a settings page. `currentViewID` picks the
 * view, and `reinitView` builds it from a reset baseline. Network requests go through the inner
 * `ThreadHttp` task, and its `onPostExecute` branches on the shared `actionCode` field to update
 * the lists. Calls start from a message to `mHandler`, which runs a network check and then
 * `mApplication.makeCall`. Call progress then comes back as broadcasts that swap between the call
 * view and the list view. A one-second timer and the proximity sensor act only while
 * `mApplication.gl_callid` is not -1.
 */
package cn.melbelix.assistant.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.melbelix.assistant.HttpUtil;
import cn.melbelix.assistant.PJApplication;
import cn.melbelix.assistant.PJBTMessage;
import cn.melbelix.assistant.R;
import cn.melbelix.assistant.SipService;
import cn.melbelix.assistant.SipUri;
import cn.melbelix.assistant.tools.AllCapTransformationMethod;
import cn.melbelix.assistant.tools.CharEncode;
import cn.melbelix.assistant.tools.MusicEnergy;
import cn.melbelix.assistant.tools.PopDialogUtil;
import cn.melbelix.assistant.tools.PullToRefreshListView;
import cn.melbelix.assistant.tools.ShortCutUtils;
import cn.melbelix.assistant.tools.SoftUpdateThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua.pjsip_inv_state;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_call_info;

/**
 * The activity is its own listener for the server radio group, both list views, the settings
 * toggles, swipe gestures and the proximity sensor, so each callback first works out which view or
 * state it was called for.
 */
public class MyOwnIPX extends Activity implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, GestureDetector.OnGestureListener, SensorEventListener {

	private ImageButton mainButton;// 返回按钮
	private RadioGroup ipxNameGroup;
	private HorizontalScrollView ipxClouds;
	private ImageButton addIPXBt;
	private ImageButton popPubMenuBt;
	private GestureDetector detector;
	private TextView loadingTips;
	/**
	 * Servers in the same order as the radio buttons in `ipxNameGroup`. Each button's tag is its
	 * index here, and `checkId` indexes both.
	 */
	private List<IPXSession> ipxNameList;

	private LinearLayout pubIPXLayout;// 公共服务器
	private PopupWindow menuView;
	private Button popOkBt;
	private Button popCancelBt;
	private Button popRemoveBt;
	private ImageButton sharesnBt;
	private TextView pubSerTips;
	private EditText searchPubEd;
	/**
	 * Backing list for `pubListAdapter`. `refreshPubIPX` clears and refills it in place so the
	 * adapter sees the changes.
	 */
	private List<String> pubIPXString;
	private ListAdapter pubListAdapter;
	private ListView pubIPXView;

	private ImageButton edIPXBt;
	private EditText popIPXSnEd;
	private EditText popInfoEd;
	private PopupWindow myDialog;
	private View popView;
	private Spinner listSpinner;
	private EditText sessionCodeEt;
	private Button searchBt;
	private Button refuseBt;// 取消通话
	private Button acceptBt;// 连接通话
	private View connectStateView;// 显示连接状态
	private PullToRefreshListView ipxExtList;
	/**
	 * Rows shown in `ipxExtList`, refilled by `refreshLocalInfo`. `reinitView` replaces this list
	 * with a new one each time the personal view is built.
	 */
	private List<PersonInfo> persionInfo;
	private VocloudInfoAdapter infoAdapater;

	private AudioManager manager;
	private TextView titleTx;// 标题显示
	private TextView callInfoExt;// 显示通话计时
	private TextView calleeNumber;// 显示通话号码
	private TextView calleeStateTx;// 显示通话号码状态
	private TextView callerStateTx;
	private TextView netspeedTx;// 显示网络质量
	private TextView sessionTx;
	private TextView sessionWarning;
	private TextView addTips;
	private ImageView sessionImv;
	private LinearLayout tempSessionLayout;
	private LinearLayout audioLayout;
	private MusicEnergy mMusicEnergy;
	private ImageButton speakerContrl;
	private PopDialogUtil tipsDialogUtil;// 提示弹窗

	private Intent startIntent;// 从activity跳转的intent
	/**
	 * Action codes for the local `ThreadHttp` branches, kept apart from the `HttpUtil` action
	 * constants that the same task also accepts.
	 */
	final String ADDIPX = "addIPXTemp";
	final String MODIPX = "modifyIPXTemp";
	final String REMIPX = "removeIPXTemp";
	final String GETIPXINFO = "getIPXInfo";
	final String GETTEMPSIP = "getTempSip";
	final String SAVEFILENAME = "ipxinfo";
	final String SIMTONIPX = "8118";
	/**
	 * Holds the settings toggles, the cached personal server list (keyed by
	 * `mApplication.ipxUser`) and the public search history under "get_pub_sn".
	 */
	private SharedPreferences loginfoPreferences;
	private String titleString;// 标题文字
	private String callee;
	private String actionCode;// http动作
	private String ipxSN;// 长编号
	private String ipxMark;// 名称备注
	private Timer mTimer;// 计时器
	private PJApplication mApplication;
	/**
	 * Last call state from a broadcast. `onStop` compares it with the connected state to decide
	 * whether to hang up.
	 */
	private String call_state = "";// 当前拨打状态
	/**
	 * Selected server index, used both as the radio child index and as the `ipxNameList` index. It
	 * must stay below the list size before `radioGropCheck` or a remove runs.
	 */
	private int checkId = 0;// 目前选中的设备
	private int spSelectId = 0;
	/**
	 * Chosen in `onCreate` from the launching intent. The handler, back key and `ThreadHttp`
	 * results all branch on it.
	 */
	private int currentViewID = 0;// 当前界面0-主界面，1-公共服务，2-创建会话，3-帮助信息,5-设置界面
	/**
	 * Blocks a second dial from the list while one is starting. `onItemClick` clears it, and it is
	 * set again when the list view is redrawn or the proximity sensor reports far.
	 */
	private boolean clickToggle = true;
	/**
	 * Brightness to restore when the phone moves away from the face, captured in `onResume` and
	 * before dimming.
	 */
	private float cur_bright = 1.0f;// 当前的屏幕亮度

	private String callNumber = "";// 被呼叫的号码
	private String[] testData = new String[] { "800", "801", "802", "803", "804", "805", "806", "807", "808" };
	private String[] simtonData = new String[] { "模拟话机", "张三", "李四", "王五", "赵六", "QA", "孙七", "周八", "钱九" };
	/**
	 * Set either from the selected server number in `onCheckedChanged` or from the server reply
	 * for a temporary session code, then passed to `makeCall`.
	 */
	private String callIPXCode;// 注册呼叫所需的16进制显示的服务器标识
	private String sipInviteTempCode;// 被其他人拨叫所需的加密服务器标识
	/**
	 * The handler works in two modes. A message with a non-null `obj` carries a network-check
	 * result and finishes a dial. Otherwise `what` selects a step: 1 fetches list data, 3 fetches
	 * the invite code, 4 clears the call view, 5 starts a call, 6 and 7 show and hide the waiting
	 * hint, and 8 shows a disconnect.
	 */
	private Handler mHandler = new Handler() {// 信息处理

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				// The result packs delay and loss as delay*10+loss, which `refreshNetSpeedView`
				// splits apart.
				int result = Integer.parseInt(msg.obj.toString());
				// If `iscalling` was cleared meanwhile (the refuse button was pressed during the
				// check), the call is dropped and message 4 clears the call view instead of
				// dialing.
				if (!iscalling) {
					mHandler.sendEmptyMessage(4);
				} else {
					boolean callAllow = refreshNetSpeedView(result);
					// A bad network blocks the call only when the net-check setting is on.
					// Otherwise the call goes ahead.
					if (!callAllow & mApplication.gl_net_check) {
						tipsDialogUtil.showDialog(getResources().getString(R.string.disCallTips), false,
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Setting `pjhangup` makes message 8 mark the server side
										// as disconnected.
										pjhangup = true;
										mHandler.sendEmptyMessage(8);
										tipsDialogUtil.dissPop();
									}
								});
						Log.d("test", "show dialog");
					} else {
						try {
							// `callNumber` is empty for temporary-session calls, so only
							// `callIPXCode` picks the target in that case.
							int ret = mApplication.makeCall(callIPXCode, callNumber);
							if (ret == pjsua.PJ_SUCCESS) {
								// The label is filled only once per call view, using the remote
								// contact of the current call.
								if (calleeNumber != null && TextUtils.isEmpty(calleeNumber.getText().toString())) {
									SipUri.ParsedSipContactInfos rmt_caller = SipUri.parseSipContact(mApplication.callInfo
											.getRemote_info().getPtr());
									calleeNumber
											.setText(rmt_caller.userName.contains("**") ? R.string.cloud_session
													: R.string.dial_session);
									calleeNumber.setVisibility(View.VISIBLE);
									ImageView callerPhoto = (ImageView) connectStateView
											.findViewById(R.id.caller_photo);
									callerPhoto.setImageResource(rmt_caller.userName.contains("**") ? R.drawable.caller
											: R.drawable.caller_ipx);
								}
							} else {
								// A failed dial is reported like a server-side disconnect, so the
								// user sees the normal return screen after the toast.
								pjhangup = true;
								mHandler.sendEmptyMessage(8);
								Toast.makeText(MyOwnIPX.this, getResources().getString(R.string.connect_error),
										Toast.LENGTH_SHORT).show();
							}
						} catch (SipService.SameThreadException e) {
							e.printStackTrace();
						}
					}
				}
				// Cleared after every network result, so a second result for the same dial is
				// handled by the branch that clears the view.
				iscalling = false;
			} else {
				switch (msg.what) {
				case 1:// 获取信息
					// The fetch depends on the view: the personal view loads the whole server
					// list, and the public view looks up `callee`.
					ThreadHttp getInfoHttp = new ThreadHttp();
					if (currentViewID == PjSip.IPXPERSION)
						getInfoHttp.execute(GETIPXINFO);
					else if (currentViewID == PjSip.IPXPUBLIC)
						getInfoHttp.execute(HttpUtil.GETPUBSN, callee);
					ipxExtList.setVisibility(View.GONE);
					break;
				case 5:// 认证成功
					// `callView` runs before the check thread starts, so the dialing screen shows
					// while the network is tested. `PingThread` is given `mHandler`, and its
					// numeric result is handled in the `obj` branch above.
					callView();// 呼叫界面
					Thread checkNet = new PingThread(mHandler);
					checkNet.start();
					iscalling = true;
					break;
				case 3:// 获取服务器标识
					new ThreadHttp().execute(GETTEMPSIP);
					break;
				case 6:// 选中对象的延迟提示
					// The waiting popup appears only on the personal view and only while the
					// window has focus.
					if (!tipsDialogUtil.isShow() && currentViewID == PjSip.IPXPERSION && appRuning)
						tipsDialogUtil.dropWaitingPop(ipxNameGroup);
					ipxExtList.setVisibility(currentViewID == PjSip.IPXPUBLIC ? View.VISIBLE : View.GONE);
					loadingTips.setVisibility(currentViewID == PjSip.IPXPUBLIC ? View.GONE : View.VISIBLE);
					// With no servers to choose from, the loading hint is hidden again.
					if (ipxNameGroup.getChildCount() < 1)
						loadingTips.setVisibility(View.GONE);
					break;
				case 7:// 选中后等待延迟提示
					// Sent one second after a selection to end the waiting hint started by message
					// 6.
					if (tipsDialogUtil.isShow() && appRuning)
						tipsDialogUtil.dissPop();
					if (currentViewID == PjSip.IPXPERSION && ipxNameList.size() > 0)
						ipxExtList.setVisibility(View.VISIBLE);
					loadingTips.setVisibility(View.GONE);
					break;
				case 4:// 强制清除通话界面时发送
					// Acts only once no call id is left. While a call is still active the message
					// is dropped, and a later bye broadcast resets the view.
					if (mApplication.gl_callid == -1) {
						// Drops any other queued clear requests so the view resets only once.
						mHandler.removeMessages(4);
						audioLayout.removeAllViews();
						callByeRefreshView();
						if (tipsDialogUtil.isShow())
							tipsDialogUtil.dissPop();
					}
					break;
				case 8:// 服务器断开时运用
					// `mainButton` is hidden only while the call view is up, so a disconnect that
					// arrives after the view has been reset does nothing.
					if (mainButton.getVisibility() != View.VISIBLE) {
						// `pjhangup` chooses which side is shown as disconnected and which
						// disconnect text is used.
						if (pjhangup) {
							calleeStateTx.setText(R.string.ring_183);
							calleeStateTx.setBackgroundResource(R.drawable.no_connect);
							sessionTx.setText(R.string.server_connect_disconnect);
						} else {
							callerStateTx.setText(R.string.ring_183);
							callerStateTx.setBackgroundResource(R.drawable.no_connect);
							sessionTx.setText(R.string.session_connect_disconnect);
						}
						waitreturnview();// 提示信息
					}
					break;
				}
			}
		}
	};
	/**
	 * Re-registers the SIP account and, on success, schedules itself again after `reg_time_out`
	 * seconds. On failure it starts `SipService` and stops rescheduling.
	 */
	Runnable registerRunnable = new Runnable() {// 定时注册的程序
		@Override
		public void run() {
			int ret = pjsua.acc_set_registration(PJApplication.gl_accid, 1);
			if (ret == pjsua.PJ_SUCCESS) {
				Log.d("sip", "\u8d26\u53f7\u6ce8\u518c\u6210\u529f");
				mHandler.postDelayed(registerRunnable, mApplication.reg_time_out * 1000);
			} else {
				startService(new Intent(MyOwnIPX.this, SipService.class));
				Log.d("sip", "\u8d26\u53f7\u6ce8\u518c\u5931\u8d25");
			}
		}
	};
	/**
	 * The sensor's maximum range. A reading below it is treated as near.
	 */
	private float prox_dis;
	/**
	 * True when the local or server side ended the call, false after a remote call-state
	 * broadcast. Message 8 reads it to choose the wording.
	 */
	private boolean pjhangup = true;
	public boolean appRuning = false;
	/**
	 * True from the start of a dial until the network result arrives. The back key and refuse
	 * button treat it like an active call.
	 */
	private boolean iscalling = false;// 是否刚开始拨号
	/**
	 * Default public server list from the server, joined with '&'. It is shown when there is no
	 * local history.
	 */
	private String adsPubSers = "";// 广告位的公共云（备用）
	private boolean isFromScan = false;// 从条形码扫描获取数据
	private boolean isFromIntent = false;// 从第三方获取公共云号码

	/**
	 * Turns a second count into hh:mm:ss. For 3725 seconds: hour=1, min=(3725-3600)/60=2,
	 * sec=3725-3600-120=5, giving "01:02:05".
	 */
	public String updateCalldur(int seconds) {
		int hour = seconds / 3600;
		int min = (seconds - hour * 3600) / 60;
		int sec = seconds - hour * 3600 - min * 60;
		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myipx_layout);
		mApplication = (PJApplication) getApplication();
		initView();
		startIntent = getIntent();
		if (startIntent != null)
			try {
				// A missing extra gives 0, so the activity opens the view whose id is 0.
				currentViewID = startIntent.getIntExtra(PJApplication.INTENTFROM, 0);
				// Only IPXSCANCODE sets isFromScan and only IPXFROMINTENT sets isFromIntent. Any
				// other value, or a missing extra, leaves both false.
				isFromScan = startIntent.getIntExtra(PJApplication.SCANRESULT, 0) == PjSip.IPXSCANCODE;
				isFromIntent = startIntent.getIntExtra(PJApplication.SCANRESULT, 0) == PjSip.IPXFROMINTENT;
				// Finds the title by building a field name in `R.string`. For view id 2 it reads
				// `R.string.title2`, and a missing field throws `NoSuchFieldException`.
				int resourcesId = Integer.parseInt(R.string.class.getDeclaredField("title" + currentViewID).get(null)
						.toString());
				titleString = getResources().getString(resourcesId);
				reinitView(currentViewID);
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		// Starts at once and repeats every second on the timer thread. It reads call info there
		// and posts only the text update to the UI thread, and only for a confirmed call.
		mTimer = new Timer();// 开始计数
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (mApplication.gl_callid != -1) {
					final pjsua_call_info callInfo = new pjsua_call_info();
					pjsua.call_get_info(mApplication.gl_callid, callInfo);
					if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
						final int seconds = callInfo.getConnect_duration().getSec();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TextView call_stat = (TextView) findViewById(R.id.call_info_ext);
								call_stat.setText(updateCalldur(seconds));
								call_stat.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		}, 0, 1000);
		// The receiver and sensor listener registered here are removed in `onDestroy`.
		registerBroadcast();// 注册广播
		registerSensor();// 注册传感器
	}

	/**
	 * 注册传感器
	 */
	private void registerSensor() {
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		if (sensorManager != null) {
			Sensor mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (mSensor != null) {
				prox_dis = mSensor.getMaximumRange();
				sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
			}
		}
	}

	/**
	 * 视图构建
	 * 
	 * @param intentTag
	 *            : 界面标识
	 */
	private void reinitView(int intentTag) {
		titleTx.setText(titleString);// 重置标题
		tempSessionLayout.setVisibility(View.INVISIBLE);
		callInfoExt.setVisibility(View.INVISIBLE);
		calleeNumber.setVisibility(View.GONE);
		netspeedTx.setVisibility(View.GONE);
		addIPXBt.setVisibility(View.GONE);
		ipxClouds.setVisibility(View.GONE);
		ipxExtList.setVisibility(View.GONE);
		edIPXBt.setVisibility(View.GONE);
		refuseBt.setVisibility(View.GONE);
		acceptBt.setVisibility(View.GONE);
		mainButton.setVisibility(View.VISIBLE);
		speakerContrl.setVisibility(View.GONE);
		sessionWarning.setVisibility(View.GONE);
		addTips.setVisibility(View.GONE);
		loadingTips.setVisibility(View.VISIBLE);
		popPubMenuBt.setVisibility(View.GONE);
		sessionTx.setClickable(false);
		sessionTx.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		sessionTx.setText(R.string.info_connect_session);
		pubIPXLayout.setVisibility(View.GONE);
		// 销毁绘图
		if (mMusicEnergy != null) {
			mMusicEnergy.onClose();
			Log.d("sip", "audioLayout mMusicEnergy.onClose()");
		}
		switch (intentTag) {
		case PjSip.IPXPERSION:
			ipxClouds.setVisibility(View.VISIBLE);
			// Swipes and the add button are enabled only when the title is the `title0` string.
			if (titleString.equals(getResources().getString(R.string.title0))) {
				if (detector == null)
					detector = new GestureDetector(this, this);
				addIPXBt.setVisibility(View.VISIBLE);
			}
			// A new list and adapter are created on each rebuild, so old rows never show in the
			// new view.
			persionInfo = new ArrayList<PersonInfo>();
			infoAdapater = new VocloudInfoAdapter(this);
			infoAdapater.setInfoList(persionInfo);
			ipxExtList.setAdapter(infoAdapater);
			// With no servers in memory, it uses the list cached in preferences for this user. If
			// nothing is cached, it shows the add hint and fetches from the server after 500 ms
			// through message 1.
			if (ipxNameList.size() < 1) {// 获取列表
				String listinfo = loginfoPreferences.getString(mApplication.ipxUser, "");
				if (!TextUtils.isEmpty(listinfo))
					addIPXGroup(listinfo);
				else {
					addTips.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(1, 500);
				}
			} else {// 重绘时直接显示
				ipxExtList.setVisibility(View.VISIBLE);
				clickToggle = true;// 重新打开点击
			}
			loadingTips.setVisibility(View.GONE);
			break;
		case PjSip.IPXPUBLIC:
			pubIPXLayout.setVisibility(View.VISIBLE);
			popPubMenuBt.setVisibility(View.VISIBLE);
			// The public layout is inflated again on each visit, so its widgets and listeners are
			// looked up and attached again here.
			pubIPXLayout.removeAllViews();
			pubIPXLayout.addView(getLayoutInflater().inflate(R.layout.public_ipx_layout, null));
			pubSerTips = (TextView) findViewById(R.id.hot_ipx_tips);
			pubSerTips.setText(R.string.hot);
			pubIPXView = (ListView) findViewById(R.id.pub_list_content);
			pubListAdapter = new ListAdapter(pubIPXString, this);
			pubIPXView.setAdapter(pubListAdapter);
			pubIPXView.setOnItemClickListener(this);
			searchPubEd = (EditText) findViewById(R.id.search_input);
			searchPubEd.clearFocus();
			searchPubEd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					searchPubSer();
					return true;
				}
			});
			// Emptying the search box restores the history list and hides the clear icon. Any text
			// shows the clear icon.
			searchPubEd.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					if (TextUtils.isEmpty(s.toString())) {
						searchPubEd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
								R.drawable.search), null, null, null);
						pubSerTips.setText(R.string.hot);
						refreshIPXLocal();
					} else
						searchPubEd.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
								R.drawable.search), null, getResources().getDrawable(R.drawable.delete), null);
				}
			});
			// A scanned code is looked up directly by name. A third-party request runs a search,
			// and `refreshPubIPX` opens it when there is exactly one hit.
			if (isFromScan) {
				callee = startIntent.getStringExtra(PJApplication.SCANEXTNAME);
				getPubsn(callee);
			} else if (isFromIntent) {// 被第三方打开
				searchPublicSn(startIntent.getStringExtra(PJApplication.SCANEXTNAME));
			} else
				refreshIPXLocal();
			break;
		case PjSip.IPXCREATES:
			tempSessionLayout.setVisibility(View.VISIBLE);
			refuseBt.setVisibility(View.VISIBLE);
			refuseBt.setText(R.string.end);
			refuseBt.setTag("return");
			sessionImv.setImageResource(R.drawable.info_answer);
			sessionImv.setVisibility(View.VISIBLE);
			sessionWarning.setVisibility(View.VISIBLE);
			loadingTips.setVisibility(View.GONE);
			sessionCodeEt.setVisibility(View.GONE);
			// When the account is active, the session code is shown and the speed and timer labels
			// are moved below it.
			if (mApplication.isIPXActive.contains(PjSip.ACTIVEACC)) {
				TextView call_stat = (TextView) findViewById(R.id.caller_code);
				call_stat.setText(String.format(getResources().getString(R.string.call_session_code),
						mApplication.cloudAccount));
				call_stat.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// -1 is the value of `RelativeLayout.TRUE`, so these rules are switched on.
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
				lp.addRule(RelativeLayout.BELOW, R.id.caller_code);
				lp.setMargins(0, 10, 10, 10);
				netspeedTx.setLayoutParams(lp);
				RelativeLayout.LayoutParams newLp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				newLp.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
				newLp.addRule(RelativeLayout.BELOW, R.id.caller_code);
				newLp.setMargins(10, 10, 10, 10);
				callInfoExt.setLayoutParams(newLp);
			}
			sessionTx.setText(R.string.info_create_session);
			sessionImv.setImageResource(R.drawable.info_answer);
			break;
		case PjSip.IPXHELP:
			tempSessionLayout.setVisibility(View.VISIBLE);
			// The help and settings pages replace the contents of the session layout. `callView`
			// and `reinitView` use the same container for the call screen.
			tempSessionLayout.removeAllViews();
			View helpView = getLayoutInflater().inflate(R.layout.help_layout, null);
			helpView.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			tempSessionLayout.addView(helpView);
			tempSessionLayout.setGravity(Gravity.TOP);
			tempSessionLayout.setBackgroundColor(getResources().getColor(R.color.white));
			LinearLayout helpContent = (LinearLayout) findViewById(R.id.help_content);
			viewAddChild(helpContent, R.drawable.help_info_public);
			viewAddChild(helpContent, R.drawable.help_info_add);
			viewAddChild(helpContent, R.drawable.help_info);
			break;
		case PjSip.IPXSETTING:
			tempSessionLayout.setVisibility(View.VISIBLE);
			tempSessionLayout.removeAllViews();
			tempSessionLayout.addView(getLayoutInflater().inflate(R.layout.setting, null));
			tempSessionLayout.setGravity(Gravity.TOP);
			tempSessionLayout.setBackgroundColor(getResources().getColor(R.color.white));
			TextView verioncode = (TextView) findViewById(R.id.version_copy);
			verioncode.setText(String.format("v%s", getVersion()));
			TextView reactiveView = (TextView) findViewById(R.id.reactive);
			reactiveView.setVisibility(mApplication.isIPXActive.contains(PjSip.ACTIVEACC) ? View.GONE : View.VISIBLE);
			ToggleButton loginBox = (ToggleButton) findViewById(R.id.auto_login_cb);
			ToggleButton remenberPwd = (ToggleButton) findViewById(R.id.remenber_pwd_cb);
			ToggleButton checkNet = (ToggleButton) findViewById(R.id.checke_net_cb);
			ToggleButton createCut = (ToggleButton) findViewById(R.id.create_short_cut);
			ToggleButton refusePhone = (ToggleButton) findViewById(R.id.refuse_phone);
			// The stored values are applied before the listeners are attached, so setting the
			// initial state writes nothing back.
			checkNet.setChecked(loginfoPreferences.getBoolean(PJApplication.CALLCHECKNET, true));
			createCut.setChecked(loginfoPreferences.getBoolean(PJApplication.NEEDSHORTCUT, false));
			loginBox.setChecked(loginfoPreferences.getBoolean(PJApplication.ISAUTOLOGIN, true));
			remenberPwd.setChecked(loginfoPreferences.getBoolean(PJApplication.ISREMENBERPWD, true));
			refusePhone.setChecked(mApplication.gl_refuse_phone);
			loginBox.setOnCheckedChangeListener(this);
			checkNet.setOnCheckedChangeListener(this);
			remenberPwd.setOnCheckedChangeListener(this);
			createCut.setOnCheckedChangeListener(this);
			refusePhone.setOnCheckedChangeListener(this);
			break;
		}
	}

	private void viewAddChild(LinearLayout parent, int id) {
		ImageView helpImage = new ImageView(this);
		helpImage.setImageResource(id);
		parent.addView(helpImage);
	}

	/**
	 * Shows the stored history at once while the default public list is fetched. That list is
	 * shown on arrival only if the history was empty.
	 */
	private void refreshIPXLocal() {
		String localIPX = loginfoPreferences.getString("get_pub_sn", "");
		new ThreadHttp().execute(HttpUtil.GETDEAFULTPUBNAME);
		refreshPubIPX(localIPX);
	}

	/**
	 * 刷新本地公共云
	 * 
	 * @param ipxList
	 */
	public void refreshPubIPX(String ipxList) {
		pubIPXString.clear();
		String[] ipxNames = ipxList.split("&");
		for (String string : ipxNames)
			if (!TextUtils.isEmpty(string))
				pubIPXString.add(string);
		pubListAdapter.notifyDataSetChanged();
		// A single hit for a third-party request is opened directly, and the flag is cleared so
		// later refreshes don't open it again.
		if (isFromIntent && pubIPXString.size() == 1) {
			getPubsn(pubIPXString.get(0));
			isFromIntent = false;
		}
	}

	/**
	 * Empties the stored history and falls back to the default public list.
	 */
	private void clearLocalIPX() {
		recordLocalIPX("", true);
		pubSerTips.setText(R.string.hot_tips);
		refreshPubIPX(adsPubSers);
	}

	/**
	 * 记录输入的公共云
	 * 
	 * @param ipxName
	 *            ： 号码名称
	 */
	private void writeLocalIPX(String ipxName) {
		recordLocalIPX(ipxName, false);
	}

	/**
	 * 刷新网络质量
	 * 
	 * @param result
	 *            ： 网络状态数值
	 */
	public boolean refreshNetSpeedView(int result) {
		// Stored on the application so `onResume` can redraw the indicator with the last value.
		mApplication.net_speed_lost = result;// 记录网络质量
		int speed = result / 10;// 十位以上是延迟
		int lost = result % 10;// 个位是丢包
		boolean callAllow = true;
		// Delay levels: below 80, below 150, below 250, and 250 or more. Only the last level
		// blocks the call by itself.
		if (speed < 80) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_good), null,
					null, null);
			netspeedTx.setText(R.string.net_speed_green);
		} else if (speed < 150) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_normal), null,
					null, null);
			netspeedTx.setText(R.string.net_speed_qing);
		} else if (speed < 250) {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_bad), null,
					null, null);
			netspeedTx.setText(R.string.net_speed_orange);
		} else {
			netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_erro), null,
					null, null);
			netspeedTx.setText(R.string.net_speed_red);
			callAllow = false;
		}
		switch (lost) {
		case 1:
			if (speed < 100) {
				netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_normal),
						null, null, null);
				netspeedTx.setText(R.string.net_speed_qing);
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			callAllow = false;
			if (speed < 100) {
				netspeedTx.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.net_erro),
						null, null, null);
				netspeedTx.setText(R.string.net_speed_red);
			}
			break;
		}
		return callAllow;
	}

	/**
	 * 记录本地公共云
	 * 
	 * @param ipxName
	 *            ： 号码名称
	 * @param clear
	 *            ： 是否清空
	 */
	private void recordLocalIPX(String ipxName, boolean clear) {
		String localIPX = clear ? "" : loginfoPreferences.getString("get_pub_sn", adsPubSers);
		String[] ipxNames = localIPX.split("&");
		localIPX = ipxName;
		for (int i = 0; i < 10 && i < ipxNames.length; i++)
			if (!ipxNames[i].equals(ipxName))
				localIPX = localIPX + "&" + ipxNames[i];
		SharedPreferences.Editor writeName = loginfoPreferences.edit();
		writeName.putString("get_pub_sn", localIPX);
		writeName.commit();// 保存
	}

	/**
	 * Returns the package version name with the build-date string appended. If the package lookup
	 * fails, only the build-date string is returned.
	 */
	public String getVersion() {
		PackageManager manager = this.getPackageManager();
		String version = "";
		try {
			version = manager.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version + getResources().getString(R.string.buit_date);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor writeInfoEditor = loginfoPreferences.edit();
		switch (buttonView.getId()) {

		case R.id.remenber_pwd_cb:
			writeInfoEditor.putBoolean(PJApplication.ISREMENBERPWD, isChecked);
			break;
		case R.id.auto_login_cb:
			writeInfoEditor.putBoolean(PJApplication.ISAUTOLOGIN, isChecked);
			break;
		case R.id.checke_net_cb:
			writeInfoEditor.putBoolean(PJApplication.CALLCHECKNET, isChecked);
			mApplication.gl_net_check = isChecked;
			break;
		case R.id.create_short_cut:
			writeInfoEditor.putBoolean(PJApplication.NEEDSHORTCUT, isChecked);
			// Adds or removes the launcher shortcut right away to match the toggle.
			if (isChecked)
				ShortCutUtils.addShortcut(this);
			else
				ShortCutUtils.delShortcut(this);
			break;
		case R.id.refuse_phone:
			writeInfoEditor.putBoolean(PJApplication.REFUSEPHONE, isChecked);
			mApplication.gl_refuse_phone = isChecked;
			break;
		}
		// Commits even when the id matched no case, which saves an empty edit.
		writeInfoEditor.commit();// 保存所有更改后的配置
	}

	private BroadcastReceiver callReceiver;

	/**
	 * Handles three broadcasts. A registration event shows the invite code or an offline message.
	 * A call event moves the call screen through its states. A version event shows the update
	 * result.
	 */
	private void registerBroadcast() {
		callReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(PJBTMessage.REG_MESSAGE_EVETNT)) {
					// The invite code is shown only while `mApplication.gl_online` is true.
					// Otherwise an error text fills the field.
					sessionCodeEt.setText(mApplication.gl_online ? sipInviteTempCode : getResources().getString(
							R.string.session_connect_error));
					sessionCodeEt.setClickable(false);
					sessionCodeEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
							getResources().getDrawable(R.drawable.share_up), null);
				} else if (intent.getAction().equals(PJBTMessage.CALL_MESSAGE_SERVER))
				// 监听呼叫消息
				{
					call_state = intent.getStringExtra(PJBTMessage.CALL_EVENT_STATE);
					// Drawing is turned off on every call event and turned back on only for bye.
					if (mMusicEnergy != null) {
						mMusicEnergy.setDrawLin(false);
					}
					if (call_state.equals(PJBTMessage.CALL_STATE_BYE))
					// 如果对方通话结束
					{
						if (mMusicEnergy != null) {
							mMusicEnergy.setDrawLin(true);
						}
						manager.setSpeakerphoneOn(false);
						Log.d("activity", "got bye message");
						setVolumeControlStream(AudioManager.STREAM_SYSTEM);
						// A server hang-up waits 300 ms and then shows the disconnect screen
						// through message 8. Any other bye clears the call id and restores the
						// list view at once.
						if (intent.getBooleanExtra("serverhangup", false)) {
							mHandler.sendEmptyMessageDelayed(8, 300);// 预留提示时间
						} else {
							mApplication.gl_callid = -1;
							audioLayout.removeAllViews();
							calleeStateTx.setText(R.string.unknow);
							calleeStateTx.setBackgroundResource(R.drawable.connect);
							callByeRefreshView();
						}
					} else {
						// Every non-bye state makes sure the call view is up. `callView` does
						// nothing if the view is already showing.
						callView();
						// Remote states default to the caller-side disconnect wording. Only the
						// trying state switches it back to the server side.
						pjhangup = false;
						calleeStateTx.setText(R.string.incalling);
						calleeStateTx.setBackgroundResource(R.drawable.connect);
						if (call_state.equals(PJBTMessage.CALL_STATE_RING))
						// 呼叫
						{
							setVolumeControlStream(AudioManager.STREAM_RING);
							callerStateTx.setText(R.string.dialing);
							sessionTx.setText(R.string.session_connect_waiting);
							titleTx.setText(R.string.ring);

						} else if (call_state.equals(PJBTMessage.CALL_STATE_183)
								|| call_state.equals(PJBTMessage.CALL_STATE_BUSY))
						// 183或忙
						{
							setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
							titleTx.setText(R.string.ring_183);
							sessionTx.setText(R.string.session_connect_183);
							callerStateTx.setText(R.string.ring_183);
							callerStateTx.setBackgroundResource(R.drawable.no_connect);
							// Progress tones and busy signals play through the speaker. The
							// connected state switches the speaker off again.
							manager.setSpeakerphoneOn(true);
						} else if (call_state.equals(PJBTMessage.CALL_STATE_TRYING))
						// 正在尝试
						{
							sessionTx.setText(R.string.dialing);
							pjhangup = true;
						} else if (call_state.equals(PJBTMessage.CALL_STATE_CONNECTED)) {
							manager.setSpeakerphoneOn(false);
							speakerContrl.setVisibility(View.VISIBLE);
							speakerContrl.setSelected(manager.isSpeakerphoneOn());
							setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
							titleTx.setText(R.string.incalling);
							refuseBt.setText(R.string.end);
							sessionTx.setText(R.string.incalling);
							callerStateTx.setText(R.string.incalling);
							callerStateTx.setBackgroundResource(R.drawable.connect);
						} else if (call_state.equals(PJBTMessage.CALL_STATE_INCOMING))
						// 呼叫到达
						{
							setVolumeControlStream(AudioManager.STREAM_RING);
							sessionTx.setText(R.string.session_connect_incoming);
							callerStateTx.setText(R.string.incalling);
							callerStateTx.setBackgroundResource(R.drawable.connect);
							calleeStateTx.setText(R.string.dialing);
							calleeStateTx.setBackgroundResource(R.drawable.top_bg_sel);
							titleTx.setText(R.string.incoming);
							refuseBt.setText(R.string.refuse);
							// The tags set here decide what `onClick` does for these two buttons.
							refuseBt.setTag("refuse");
							acceptBt.setText(R.string.accept);
							acceptBt.setVisibility(View.VISIBLE);
							acceptBt.setTag("accept");
						}
					}
				} else if (intent.getAction().equals(PJBTMessage.ACION_NEW_VERSION)) {
					if (tipsDialogUtil.isShow())
						tipsDialogUtil.dissPop();
					// The waiting popup from the update check is closed first. The "latest
					// version" tip appears only on the settings view.
					if (intent.getBooleanExtra("hasNewVersion", false))
						tipsDialogUtil.showNewVDialog();
					else if (currentViewID == PjSip.IPXSETTING) {
						tipsDialogUtil.showTipsDialog(getResources().getString(R.string.last_version));
					}
				}
			}
		};
		IntentFilter broadCastFilter = new IntentFilter();// 注册广播
		broadCastFilter.addAction(PJBTMessage.REG_MESSAGE_EVETNT);
		broadCastFilter.addAction(PJBTMessage.CALL_MESSAGE_SERVER);
		broadCastFilter.addAction(PJBTMessage.ACION_NEW_VERSION);
		registerReceiver(callReceiver, broadCastFilter);
	}

	/**
	 * Only while the call view is up. It shows the ended state, tags the refuse button with 1 so a
	 * press returns to the list, and schedules the view clear after 2 s, replacing any earlier
	 * clear request.
	 */
	protected void waitreturnview() {
		if (mainButton.getVisibility() != View.VISIBLE) {
			mHandler.removeMessages(4);
			titleTx.setText(R.string.sipbye);
			refuseBt.setText(R.string.session_return);
			refuseBt.setTag(1);
			if (acceptBt.getVisibility() == View.VISIBLE)
				acceptBt.setVisibility(View.GONE);
			mHandler.sendEmptyMessageDelayed(4, 2000);
		}
	}

	/**
	 * 通话结束后的界面刷新
	 */
	private void callByeRefreshView() {
		if (currentViewID == PjSip.IPXPERSION || currentViewID == PjSip.IPXPUBLIC) {
			tempSessionLayout.setVisibility(View.INVISIBLE);
			callInfoExt.setVisibility(View.INVISIBLE);
			calleeNumber.setVisibility(View.GONE);
			netspeedTx.setVisibility(View.GONE);
			titleTx.setText(titleString);
			popPubMenuBt.setVisibility(View.GONE);
			ipxClouds.setVisibility(View.VISIBLE);
			ipxExtList.setVisibility(View.VISIBLE);
			loadingTips.setVisibility(View.GONE);
			// The edit and add buttons belong to the personal view only.
			edIPXBt.setVisibility(currentViewID == PjSip.IPXPERSION ? View.VISIBLE : View.GONE);
			addIPXBt.setVisibility(currentViewID == PjSip.IPXPERSION ? View.VISIBLE : View.GONE);
			mainButton.setVisibility(View.VISIBLE);
			speakerContrl.setVisibility(View.GONE);
			refuseBt.setTag(1);
			clickToggle = true;// 重新打开点击
		} else
			reinitView(currentViewID);
	}

	/**
	 * 通话界面
	 */
	private void callView() {
		// 切换到通话界面
		if (mainButton.getVisibility() == View.VISIBLE) {
			netspeedTx.setVisibility(View.VISIBLE);
			mainButton.setVisibility(View.INVISIBLE);
			sessionCodeEt.setVisibility(View.GONE);
			addIPXBt.setVisibility(View.GONE);
			popPubMenuBt.setVisibility(View.GONE);
			ipxClouds.setVisibility(View.GONE);
			ipxExtList.setVisibility(View.GONE);
			edIPXBt.setVisibility(View.GONE);
			tempSessionLayout.setVisibility(View.VISIBLE);
			acceptBt.setVisibility(View.GONE);
			acceptBt.setEnabled(true);// 重置
			refuseBt.setVisibility(View.VISIBLE);
			refuseBt.setText(R.string.end);
			refuseBt.setTag("hangup");
			sessionImv.setVisibility(View.GONE);
			// A new level meter is made for each call. It takes the height `sessionImv` had at its
			// last layout, since hiding the view does not reset that.
			mMusicEnergy = new MusicEnergy(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					sessionImv.getHeight());
			lp.gravity = Gravity.CENTER;
			mMusicEnergy.setLayoutParams(lp);
			sessionImv.setVisibility(View.GONE);
			mMusicEnergy.setBackgroundColor(Color.argb(0, 0, 0, 0));
			audioLayout.removeAllViews();
			calleeNumber.setVisibility(View.VISIBLE);
			audioLayout.addView(mMusicEnergy);
			mMusicEnergy.setDrawLin(true);
			// `connectStateView` is inflated once in `initView` and added again here after
			// `removeAllViews`, so its state labels stay the same objects.
			audioLayout.addView(connectStateView);
			calleeStateTx.setText(R.string.dialing);
			calleeStateTx.setBackgroundResource(0);
			callerStateTx.setText(R.string.dialing);
			callerStateTx.setBackgroundResource(0);
			sessionTx.setText(R.string.dialing);
			titleTx.setText(R.string.dialing);
		}
	}

	/**
	 * 初始化
	 */
	private void initView() {
		mainButton = (ImageButton) findViewById(R.id.return_main_activity);
		addIPXBt = (ImageButton) findViewById(R.id.add_ipx_bt);
		popPubMenuBt = (ImageButton) findViewById(R.id.pub_menu);
		loadingTips = (TextView) findViewById(R.id.loading_ipx);
		titleTx = (TextView) findViewById(R.id.title_text);
		netspeedTx = (TextView) findViewById(R.id.netspeed);
		sessionTx = (TextView) findViewById(R.id.session_info);
		sessionCodeEt = (EditText) findViewById(R.id.connect_session_code);
		sessionCodeEt.setHintTextColor(getResources().getColor(R.color.darker_gray));
		callInfoExt = (TextView) findViewById(R.id.call_info_ext);
		calleeNumber = (TextView) findViewById(R.id.call_name_ext);// 显示通话号码
		sessionWarning = (TextView) findViewById(R.id.session_warning);
		addTips = (TextView) findViewById(R.id.add_tips);
		sessionImv = (ImageView) findViewById(R.id.session_pic);
		searchBt = (Button) findViewById(R.id.search_pub);
		ipxExtList = (PullToRefreshListView) findViewById(R.id.ipx_ext_list);
		ipxExtList.setOnItemClickListener(this);
		// The background step queues message 1 after 500 ms and sleeps one second, so the refresh
		// indicator stays visible before it is closed on the UI thread.
		ipxExtList.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						mHandler.sendEmptyMessageDelayed(1, 500);
						SystemClock.sleep(1000);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						ipxExtList.onRefreshComplete();
					}

				}.execute();

			}
		});
		ipxExtList.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Swipes are handled only after `reinitView` has created the detector, which
				// happens on the personal view with the `title0` title.
				return detector == null ? false : detector.onTouchEvent(event);
			}
		});
		sessionCodeEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Five characters is a full session code, the same length the connect button
				// requires.
				if (s.length() == 5)
					hideSoftKeyboard();
			}
		});
		ipxClouds = (HorizontalScrollView) findViewById(R.id.ipx_number);
		tempSessionLayout = (LinearLayout) findViewById(R.id.temp_session);
		pubIPXLayout = (LinearLayout) findViewById(R.id.pub_ipx_layout);
		edIPXBt = (ImageButton) findViewById(R.id.edit_ipx);
		refuseBt = (Button) findViewById(R.id.refuse_bt);
		acceptBt = (Button) findViewById(R.id.connect_bt);
		// One popup serves both the add/edit dialog and the waiting spinner, because `ThreadHttp`
		// swaps in its own content.
		myDialog = new PopupWindow(this);
		myDialog.setOutsideTouchable(false);
		myDialog.setFocusable(true);
		myDialog.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
		myDialog.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		myDialog.setBackgroundDrawable(new BitmapDrawable());

		ipxNameGroup = (RadioGroup) findViewById(R.id.ipx_number_list);
		ipxNameGroup.setOnCheckedChangeListener(this);
		ipxNameList = new ArrayList<IPXSession>();
		pubIPXString = new ArrayList<String>();

		tipsDialogUtil = new PopDialogUtil(this);
		audioLayout = (LinearLayout) findViewById(R.id.audio_cap_layout);
		speakerContrl = (ImageButton) findViewById(R.id.speaker_contrl);
		loginfoPreferences = getSharedPreferences(PJApplication.SHARENAME, MODE_PRIVATE);
		mApplication.gl_net_check = loginfoPreferences.getBoolean(PJApplication.CALLCHECKNET, true);
		mApplication.gl_refuse_phone = loginfoPreferences.getBoolean(PJApplication.REFUSEPHONE, false);
		connectStateView = getLayoutInflater().inflate(R.layout.connect_state_layout, null);
		calleeStateTx = (TextView) connectStateView.findViewById(R.id.callee_state_tx);
		callerStateTx = (TextView) connectStateView.findViewById(R.id.caller_state_tx);
		manager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	/**
	 * 获取焦点隐藏键盘
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(sessionCodeEt.getWindowToken(), 0);
		}
	}

	/**
	 * 显示添加或管理服务器对话框
	 * 
	 * @param view
	 *            :编辑按钮id
	 */
	public void showPopDialog(View view) {
		popView = getLayoutInflater().inflate(R.layout.pop_window_view, null);
		popIPXSnEd = (EditText) popView.findViewById(R.id.ipx_sn);
		popInfoEd = (EditText) popView.findViewById(R.id.ipx_tmp);
		popIPXSnEd.setTransformationMethod(new AllCapTransformationMethod());
		popOkBt = (Button) popView.findViewById(R.id.pop_ok);
		popOkBt.setTag("ok");
		if (view.getId() == R.id.edit_ipx) {
			if (ipxNameList.size() <= 0) {
				tipsDialogUtil.showTipsDialog(getResources().getString(R.string.empty_devices_tips));
				return;
			}
			ImageButton paste_sn = (ImageButton) popView.findViewById(R.id.paste_sn);
			paste_sn.setVisibility(View.GONE);
			popRemoveBt = (Button) popView.findViewById(R.id.pop_remove);
			sharesnBt = (ImageButton) popView.findViewById(R.id.share_sn);
			TextView poptitle = (TextView) popView.findViewById(R.id.poptitle);
			poptitle.setText(getString(R.string.manager_ipx_title));
			popOkBt.setText(getString(R.string.modify));
			popOkBt.setTag("modify");
			popRemoveBt.setVisibility(View.VISIBLE);
			popIPXSnEd.setVisibility(View.VISIBLE);
			popIPXSnEd.setHint("");
			popIPXSnEd.clearFocus();
			popIPXSnEd.setEnabled(false);
			listSpinner = (Spinner) popView.findViewById(R.id.list_sp);
			listSpinner.setVisibility(View.VISIBLE);
			sharesnBt.setVisibility(View.VISIBLE);
			String[] dataStrings = new String[ipxNameList.size()];
			for (int i = 0; i < dataStrings.length; i++) {
				String number = ipxNameList.get(i).ipxNumber;
				// The spinner shows only the last four characters of each number.
				dataStrings[i] = number.substring(number.length() - 4);
			}
			listSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.list_number_item, dataStrings));
			// Opens on the currently selected server. Selection updates `spSelectId`, the name
			// field and `ipxSN`, and these are the values modify, remove and share use.
			listSpinner.setSelection(checkId);
			listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
					spSelectId = position;
					popInfoEd.setText(ipxNameList.get(spSelectId).ipxName);// 设置名称
					ipxSN = ipxNameList.get(spSelectId).ipxNumber;
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		myDialog.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		myDialog.setContentView(popView);
		myDialog.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	/**
	 * Handles clicks for the buttons of the activity and its popups by view id.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.quit:
			Intent quitIntent = new Intent(this, PjSip.class);
			setResult(RESULT_OK, quitIntent);
			finish();
			break;
		// On the public view with results showing, back rebuilds the search page instead of
		// leaving.
		case R.id.return_main_activity:
			if (currentViewID == PjSip.IPXPUBLIC && ipxExtList.getVisibility() == View.VISIBLE)
				reinitView(currentViewID);
			else
				finish();
			break;
		case R.id.pub_menu:// 选择菜单
			dropMenuView();
			break;
		case R.id.refuse_bt:
			// Three states: an active call is hung up, a dial still in its network check is
			// cancelled by clearing `iscalling`, and otherwise the button's tag decides what
			// happens.
			if (mApplication.gl_callid != -1) {// 正在呼叫
				HangupCall();
			} else if (iscalling) {
				iscalling = false;
				titleTx.setText(R.string.hanging);
				sessionTx.setText(R.string.hanging);
			} else
			// 已经通话不在呼叫
			{
				// Tag 1 (set after a call ends) and "hangup" return to the list. Any other tag,
				// such as "return" on the session view, closes the activity.
				if (view.getTag().toString().equals("1") || view.getTag().toString().equals("hangup")) {
					if (currentViewID == PjSip.IPXPERSION || currentViewID == PjSip.IPXPUBLIC) {
						mHandler.sendEmptyMessage(4);
						Log.d("activity", "1 bye");
					} else {
						audioLayout.removeAllViews();
						reinitView(currentViewID);
					}
				} else {
					Log.d("activity", "finish bye");
					finish();
				}
			}
			break;
		case R.id.connect_bt:
			// "connect" requests a call target for a five-character session code. "accept" answers
			// the ringing call with 200 and then hides the button.
			if (view.getTag().equals("connect")) {
				String tempCode = sessionCodeEt.getText().toString();
				if (tempCode.length() == 5) {
					new ThreadHttp().execute(HttpUtil.GETTEMPSIP);
				} else
					tipsDialogUtil.showTipsDialog(getResources().getString(R.string.session_code_error));
			} else
			// 接受来电
			if (view.getTag().equals("accept") && mApplication.gl_callid != -1) {
				try {
					int ret = mApplication.callAnswer(mApplication.gl_callid, 200);
					if (ret == pjsua.PJ_SUCCESS)
						view.setVisibility(View.GONE);
				} catch (SipService.SameThreadException e) {
					e.printStackTrace();
				}
			}
			break;
		case R.id.speaker_contrl:
			speakerContrl.setSelected(!speakerContrl.isSelected());
			manager.setSpeakerphoneOn(speakerContrl.isSelected());
			Toast.makeText(
					this,
					getResources().getString(
							speakerContrl.isSelected() ? R.string.session_mod_speaker : R.string.session_mod_incall),
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.share_sn:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, String.format(
					getResources().getString(R.string.share_code_content),
					ipxSN.substring(ipxSN.length() - 4), "http://callhub.example"));
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_code)));
			break;
		case R.id.pop_ok:
			// Saves the spinner choice first, because the modify and remove results in
			// `onPostExecute` act on `checkId`.
			checkId = spSelectId;
			new ThreadHttp().execute(view.getTag().toString().equals("ok") ? ADDIPX : MODIPX);
			break;

		case R.id.pop_remove:
			checkId = spSelectId;
			new ThreadHttp().execute(REMIPX);
			break;
		case R.id.pop_cancel:
			myDialog.dismiss();
			break;
		case R.id.hot_tips_show:// 显示热门公共云
			// The menu entries dismiss `menuView`, which exists only after `dropMenuView` has run.
			menuView.dismiss();
			pubSerTips.setText(R.string.hot_tips);
			refreshPubIPX(adsPubSers);
			break;
		case R.id.menu_logs:// 弹出本地记录
			menuView.dismiss();
			pubSerTips.setText(R.string.hot);
			refreshIPXLocal();
			break;
		case R.id.add_cloud:// 添加公共服务器
			if (tipsDialogUtil.isShow())
				tipsDialogUtil.dissPop();
			menuView.dismiss();
			tipsDialogUtil.showPubTips(getResources().getString(R.string.menu_add_tips));
			break;
		case R.id.corder_clear:// 清空历史记录
			if (tipsDialogUtil.isShow())
				tipsDialogUtil.dissPop();
			menuView.dismiss();
			tipsDialogUtil.showDialog(getResources().getString(R.string.menu_clear_all), true,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							tipsDialogUtil.dissPop();
							clearLocalIPX();
						}
					});
			break;
		case R.id.search_pub:
			searchPubSer();
			break;
		case R.id.soft_update:
			SoftUpdateThread checkThread = new SoftUpdateThread(this);
			checkThread.checkVersion();
			tipsDialogUtil.showWaitingPop(mainButton);
			break;
		case R.id.buy_temp:
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s/buy/", "http://callhub.example")));
			startActivity(it);
			break;
		case R.id.share_content:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT,
					String.format(getResources().getString(R.string.share_friends_content), "http://callhub.example"));
			startActivity(Intent.createChooser(share, getResources().getString(R.string.share_friends)));
			break;
		case R.id.reactive:
			new ThreadHttp().execute(HttpUtil.REACTIVE);
			break;
		}
	}

	/**
	 * Hangs up the current call, and on success hangs up all calls and sends a bye broadcast
	 * without the hang-up flag.
	 */
	private void HangupCall() {
		try {
			int ret = mApplication.callHangup(mApplication.gl_callid, 0);
			if (ret == pjsua.PJ_SUCCESS) {
				pjsua.call_hangup_all();
				Intent hangupIntent = new Intent(PJBTMessage.CALL_MESSAGE_EVETNT);
				hangupIntent.putExtra(PJBTMessage.CALL_EVENT_STATE, PJBTMessage.CALL_STATE_BYE);
				hangupIntent.putExtra(PJBTMessage.CALL_EVENT_HANGUP, false);
				sendBroadcast(hangupIntent);
			}
		} catch (SipService.SameThreadException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建pop选项
	 */
	private void dropMenuView() {
		menuView = new PopupWindow(this);
		menuView.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		menuView.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		menuView.setFocusable(true);
		menuView.setOutsideTouchable(true);
		menuView.setBackgroundDrawable(new BitmapDrawable());
		View contentView = LinearLayout.inflate(this, R.layout.popmenuview, null);
		menuView.setContentView(contentView);
		menuView.showAsDropDown(popPubMenuBt);
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (((keyCode == KeyEvent.KEYCODE_MENU) | (keyCode == KeyEvent.KEYCODE_BACK))
						&& menuView.isShowing()) {
					menuView.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * The list is emptied before searching, so only the search results appear when they arrive.
	 */
	public void searchPubSer() {
		if (TextUtils.isEmpty(searchPubEd.getText().toString()))
			Toast.makeText(MyOwnIPX.this, getResources().getString(R.string.search_empty_tips), Toast.LENGTH_SHORT)
					.show();
		else {
			refreshPubIPX("");
			searchPublicSn(searchPubEd.getText().toString());
			hideSoftKeyboard();
		}
	}

	/**
	 * Stores the search term in `ipxSN`, which `doInBackground` reads for the search request.
	 */
	public void searchPublicSn(String sn) {
		ipxSN = sn;
		new ThreadHttp().execute(HttpUtil.SEARCHPUB);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mApplication.gl_callid != -1 || iscalling) {
				Toast.makeText(this, getResources().getString(R.string.incalling_tips), Toast.LENGTH_SHORT).show();
			} else if (((mainButton.getVisibility() != View.VISIBLE) | (currentViewID == PjSip.IPXPUBLIC))
					&& ipxExtList.getVisibility() == View.VISIBLE) {
				reinitView(currentViewID);
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			appRuning = hasFocus;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensorManager.unregisterListener(this);
		unregisterReceiver(callReceiver);
		if (mTimer != null)
			mTimer.cancel();
		if (myDialog.isShowing())
			myDialog.dismiss();
		if (tipsDialogUtil.isShow())
			tipsDialogUtil.dissPop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cur_bright = getWindow().getAttributes().screenBrightness;// 记录当前亮度
		sessionCodeEt.clearFocus();
		if (currentViewID == PjSip.IPXCREATES) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 跳转到获得临时的界面，开启屏幕长显
			pjsua.acc_set_registration(PJApplication.gl_accid, 1);// 进行帐号注册
		}
		refreshNetSpeedView(mApplication.net_speed_lost);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		appRuning = false;
		if (currentViewID == PjSip.IPXCREATES) {
			if (!call_state.equals(PJBTMessage.CALL_STATE_CONNECTED) && mApplication.gl_callid != -1)
				HangupCall();

			pjsua.acc_set_registration(PJApplication.gl_accid, 0);// 注销帐号
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (popPubMenuBt.getVisibility() == View.VISIBLE)
			if (menuView == null || !menuView.isShowing())
				dropMenuView();
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches while the list is visible.
		return ipxExtList.getVisibility() == View.VISIBLE ? true : super.onTouchEvent(event);
	}

	/**
	 * Looks up the public server and records the name at the front of the search history.
	 */
	public void getPubsn(String mark) {
		new ThreadHttp().execute(HttpUtil.GETPUBSN, mark);
		writeLocalIPX(mark);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter().equals(pubListAdapter)) {
			callee = ((TextView) view.findViewById(R.id.item_name)).getText().toString();
			getPubsn(callee);
		} else {
			if (clickToggle) {
				clickToggle = false;
				callNumber = ((TextView) view.findViewById(R.id.item_name)).getText().toString();
				mHandler.sendEmptyMessage(5);

			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		mHandler.sendEmptyMessage(6);
		RadioButton rb = (RadioButton) group.findViewById(checkedId);
		if (null != rb) {
			checkId = (Integer) rb.getTag();
			ipxSN = ipxNameList.get(checkId).ipxNumber;
			// Dashes are removed and characters 4 to 7 are kept. For "12-3456789" that gives
			// "123456789", then "5678", so the call code is "##5678".
			callIPXCode = "##" + ipxSN.replace("-", "").substring(4, 8);// 获取16进制显示的号码
			Log.d("send http", "tempSipHttp.execute(HttpUtil.GETVOCLOUDINFO);");
			new ThreadHttp().execute(HttpUtil.GETVOCLOUDINFO);
		}
		mHandler.sendEmptyMessageDelayed(7, 1000);
	}

	/**
	 * Expects "numbers&names&states", each part split on ';'. For "800;801&A;null&1;0" it gives
	 * 800/A/1 and 801/""/0. On the public view the second row is dropped because its status is
	 * "0". Missing name or state entries leave those fields unset, and a reply with fewer than
	 * three parts throws into the catch in `onPostExecute`.
	 */
	private void refreshLocalInfo(String ipxinfo) {
		String[] info = ipxinfo.split("&");// 0-拨号号码，1-姓名，2-状态
		String numberString = info[0];
		String nameString = info[1];
		String stateString = info[2];
		String[] numbers = numberString.split(";");
		String[] names = nameString.split(";");
		String[] states = stateString.split(";");
		persionInfo.clear();
		for (int i = 0; i < numbers.length; i++) {
			PersonInfo newInfo = new PersonInfo();
			if (!TextUtils.isEmpty(numbers[i]))
				newInfo.setNumber(numbers[i]);
			if (i < names.length)
				newInfo.setName(names[i].equals("null") ? "" : names[i]);
			if (i < states.length)
				newInfo.setStatus(states[i].equals("null") ? "1" : states[i]);
			if (!(currentViewID == PjSip.IPXPUBLIC && newInfo.getStatus().equals("0")))
				persionInfo.add(newInfo);
		}
		infoAdapater.notifyDataSetChanged();
		ipxExtList.setVisibility(View.VISIBLE);
	}

	/**
	 * Each '&' entry is "name:number", split at the first colon. The rebuilt group is then saved
	 * and selected through `refreshIPXGroup(true)`.
	 */
	public void addIPXGroup(String result) {
		ipxNameList.clear();// 清空列表
		String[] ipxStrings = result.split("&");// 根据长号码得到名称
		for (String string : ipxStrings) {
			IPXSession newIPX = new IPXSession();
			newIPX.ipxNumber = string.substring(string.indexOf(":") + 1);
			newIPX.ipxName = string.substring(0, string.indexOf(":"));
			ipxNameList.add(newIPX);
		}
		refreshIPXGroup(true);
	}

	/**
	 * Rebuilds one radio button per server, tagged with its index. `tag` true saves the list to
	 * preferences and shows the edit button. False, used for a single looked-up public server,
	 * does neither. The saved string ends in '&', and `split` drops that trailing empty part when
	 * it is read back.
	 */
	public void refreshIPXGroup(boolean tag) {
		ipxNameGroup.removeAllViews();// 首先先清空列表
		int i = 0;
		String ipxString = "";
		for (IPXSession session : ipxNameList) {
			RadioButton name = new RadioButton(this);
			name.setText(session.ipxName);
			name.setTextAppearance(this, R.style.IPXNameStyle);
			name.setButtonDrawable(android.R.color.transparent);
			name.setBackgroundResource(R.drawable.ipx_radiobt_bg);
			name.setMinEms(5);
			name.setMaxEms(20);
			name.setSingleLine(true);
			name.setGravity(Gravity.CENTER);
			name.setPadding(30, 20, 30, 20);
			name.setTag(i);
			ipxNameGroup.addView(name);
			ipxString = ipxString.concat(session.ipxName + ":" + session.ipxNumber + "&");
			i++;
		}
		if (tag) {
			SharedPreferences.Editor writeEditor = loginfoPreferences.edit();
			writeEditor.putString(mApplication.ipxUser, ipxString);
			writeEditor.commit();
		}
		if (i == 0) {
			edIPXBt.setVisibility(View.GONE);
			ipxExtList.setVisibility(View.GONE);
			addTips.setVisibility(View.VISIBLE);
			loadingTips.setVisibility(View.GONE);
		} else {
			edIPXBt.setVisibility(tag ? View.VISIBLE : View.GONE);
			addTips.setVisibility(View.GONE);
			// Checking the button fires `onCheckedChanged`, which loads that server's numbers.
			radioGropCheck();// 进行选中
			if (ipxExtList.getVisibility() == View.GONE) {
				ipxExtList.setVisibility(View.VISIBLE);
				clickToggle = true;// 重绘时打开点击
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1.getX() - e2.getX() > 120 && (e1.getY() - e2.getY() < 80 && e1.getY() - e2.getY() > -80)) {
			if (checkId + 1 < ipxNameGroup.getChildCount()) {
				checkId = checkId + 1;// 向左滑动，checkId增大
				Log.d("fling", "checkId = checkId +1;");
				radioGropCheck();
			}
		} else if (e1.getX() - e2.getX() < -120 && (e1.getY() - e2.getY() < 80 && e1.getY() - e2.getY() > -80)
				&& checkId > 0) {
			checkId = checkId - 1;// 向右滑动，checkId减小
			Log.d("fling", "checkId = checkId - 1;");
			radioGropCheck();
		}
		return false;
	}

	/**
	 * `setChecked` triggers the group listener only when the button was not already checked.
	 */
	public void radioGropCheck() {
		((RadioButton) ipxNameGroup.getChildAt(checkId)).setChecked(true);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		WindowManager.LayoutParams params = getWindow().getAttributes();// 获取当前的页面窗口参数属性
		switch (event.sensor.getType()) {
		case Sensor.TYPE_PROXIMITY:
			String proxString = prox_dis + ": Distance:" + event.values[0] + ":" + event.values[1] + ":"
					+ event.values[2];
			if (mApplication.gl_callid != -1) {
				if (event.values[0] < prox_dis) {
					params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					// 已经调暗时不再记录，免得把调暗后的亮度当作原亮度
					if (params.screenBrightness != 0.005f)
						cur_bright = params.screenBrightness;
					params.screenBrightness = 0.005f;
					getWindow().setAttributes(params);
					acceptBt.setEnabled(false);
					refuseBt.setEnabled(false);
					speakerContrl.setEnabled(false);
					clickToggle = false;
				} else {
					acceptBt.setEnabled(true);
					refuseBt.setEnabled(true);
					speakerContrl.setEnabled(true);
					clickToggle = true;
					params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					params.screenBrightness = cur_bright;// 设置亮度
					getWindow().setAttributes(params);
				}
			}
			break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * 联网请求
	 * 
	 */
	class ThreadHttp extends AsyncTask<String, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The waiting spinner replaces the popup's content, so an open dialog is closed first.
			// Nothing is shown while the window lacks focus.
			if (appRuning) {
				if (myDialog.isShowing())
					myDialog.dismiss();
				myDialog.setContentView(getLayoutInflater().inflate(R.layout.waiting_pop, null));
				myDialog.showAtLocation(getLayoutInflater().inflate(R.layout.myipx_layout, null), Gravity.CENTER, 0, 0);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// This value is also returned when an I/O error occurs or the action matches no
			// branch, and it produces the network-error tip.
			String result = "baderror";
			if (params != null) {
				actionCode = params[0];
				try {
					HttpUtil getHttpUtil = new HttpUtil();
					if (actionCode.equals(HttpUtil.REACTIVE))
						result = getHttpUtil.getReactive(mApplication.ipxUser);
					else if (actionCode.equals(ADDIPX)) {
						// Add needs a four-character code and a non-empty name. Otherwise "check"
						// is returned without a request and shows the check tip.
						ipxSN = popIPXSnEd.getText().toString().toUpperCase();// 注意大小写
						ipxMark = popInfoEd.getText().toString();
						if (ipxSN.length() == 4 && !TextUtils.isEmpty(ipxMark))
							result = getHttpUtil
									.addIPX(mApplication.ipxUser, mApplication.ipxToken, ipxSN, ipxMark);
						else
							result = "check";
					} else if (actionCode.equals(MODIPX)) {
						ipxMark = popInfoEd.getText().toString();
						result = getHttpUtil.modIPX(mApplication.ipxUser, mApplication.ipxToken, ipxSN, ipxMark);
					} else if (actionCode.equals(REMIPX))
						result = getHttpUtil.delIPX(mApplication.ipxUser, mApplication.ipxToken, ipxSN);
					else if (actionCode.equals(GETIPXINFO))
						result = getHttpUtil.getUSIP(mApplication.ipxUser, mApplication.ipxToken);
					else if (actionCode.equals(GETTEMPSIP))
						result = getHttpUtil.getTempSIP(mApplication.ipxUser, mApplication.ipxToken);
					else if (actionCode.equals(HttpUtil.GETTEMPSIP)) {
						String tempCode = sessionCodeEt.getText().toString();
						result = getHttpUtil.getTempSIPInfo(mApplication.ipxUser, mApplication.ipxToken, tempCode);
					} else if (actionCode.equals(HttpUtil.SEARCHPUB))
						result = getHttpUtil.searchPub(mApplication.ipxUser, mApplication.ipxToken, ipxSN);
					else if (actionCode.equals(HttpUtil.GETPUBSN)) {
						ipxMark = params[1];
						result = getHttpUtil.getPubSn(mApplication.ipxUser, mApplication.ipxToken, ipxMark);
					} else if (actionCode.equals(HttpUtil.GETDEAFULTPUBNAME))
						result = getHttpUtil.getPubNameDef(mApplication.ipxUser, mApplication.ipxToken);
					else if (actionCode.equals(HttpUtil.GETVOCLOUDINFO))
						result = getHttpUtil.getVocloudInfo(mApplication.ipxUser, mApplication.ipxToken, ipxSN);

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (myDialog.isShowing())
					myDialog.dismiss();
				// Checks run in order, and several use `contains`, so a reply containing "send" or
				// "succes" is handled before the exact-match cases below.
				if (result.contains("send"))
					tipsDialogUtil.showTipsDialog(getResources().getString(R.string.login_result_pwd));
				else if (result.contains("succes")) {// 处理成功结果
					if (actionCode.equals(ADDIPX)) {
						IPXSession ipxSession = new IPXSession();
						ipxSession.ipxName = ipxMark;
						CharEncode stringEncode = new CharEncode();
						// The full number is built as "0000", the encoded code, "P350" and the
						// typed code.
						ipxSession.ipxNumber = "0000" + stringEncode.toVocloudSn(ipxSN, 36) + "P350" + ipxSN;
						ipxNameList.add(ipxSession);
						refreshIPXGroup(true);
					} else if (actionCode.equals(REMIPX)) {
						// After a remove the selection returns to the first server so `checkId`
						// stays in range.
						ipxNameList.remove(checkId);
						if (ipxNameList.size() > 0)
							checkId = 0;
						refreshIPXGroup(true);
					} else if (actionCode.equals(HttpUtil.GETDEAFULTPUBNAME)) {
						// Drops the first seven characters of the reply. For "successA&B" this
						// leaves "A&B".
						adsPubSers = result.substring(7);
						if (pubIPXString.size() < 1) {
							pubSerTips.setText(R.string.hot_tips);
							refreshPubIPX(adsPubSers);
						}
					} else if (actionCode.equals(MODIPX)) {
						ipxNameList.get(checkId).ipxName = ipxMark;
						refreshIPXGroup(true);
					} else if (actionCode.equals(HttpUtil.SEARCHPUB)) {
						pubSerTips.setText(R.string.search_result);
						refreshPubIPX(result.substring(result.indexOf(":") + 1));
					} else if (actionCode.equals(HttpUtil.GETPUBSN)) {
						// A found public server becomes the only entry, and the personal view is
						// drawn around it without saving it.
						pubIPXLayout.setVisibility(View.GONE);
						ipxNameList.clear();
						IPXSession ipxSession = new IPXSession();
						ipxSession.ipxName = ipxMark;
						ipxSession.ipxNumber = result.substring(result.indexOf(":") + 1);
						ipxNameList.add(ipxSession);
						reinitView(PjSip.IPXPERSION);
						// reinitView runs first because it reads ipxNameList, which now holds
						// only this one service.
						refreshIPXGroup(false);
					} else if (actionCode.equals(HttpUtil.GETVOCLOUDINFO)) {
						// A scan opens a server directly, so the history list is reloaded once
						// after its numbers arrive.
						refreshLocalInfo(result.substring(7));
						if (isFromScan) {
							refreshIPXLocal();
							isFromScan = false;
						}
					}
				} else if (result.equals("check")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_check));
				} else if (result.equals("baderror")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getResources().getString(R.string.login_result_neterror));
				} else if (result.contains("error")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_error));
				} else if (result.equals("tryagain")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_tryagain));
				} else if (result.equals("ban")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_ban));
				} else if (result.equals("expired")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_expired));
				} else if (result.equals("exsit")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getString(R.string.result_exsit));
				} else if (result.contains("&") && actionCode.equals(GETIPXINFO)) {
					addIPXGroup(result);
				} else if (result.equals("none")) {
					// "none" after a remove is handled like a success, so the entry is removed
					// locally.
					if (actionCode.equals(REMIPX)) {
						ipxNameList.remove(checkId);
						if (ipxNameList.size() > 0)
							checkId = 0;
						refreshIPXGroup(true);
					} else if (actionCode.equals(HttpUtil.SEARCHPUB) || actionCode.equals(HttpUtil.GETPUBSN)) {
						pubSerTips.setText(R.string.search_result);
						Toast.makeText(MyOwnIPX.this, getResources().getString(R.string.result_none),
								Toast.LENGTH_SHORT).show();
					} else if (appRuning)
						tipsDialogUtil.showTipsDialog(getResources().getString(R.string.empty_devices_tips));
				} else if (result.equals("wrong")) {
					if (appRuning)
						tipsDialogUtil.showTipsDialog(getResources().getString(R.string.result_sn_wrong));
				} else if (actionCode.equals(GETTEMPSIP)) {
					sipInviteTempCode = result;
					sessionCodeEt.setText(mApplication.gl_online ? sipInviteTempCode : getResources().getString(
							R.string.session_connect_error));
					sessionCodeEt.setEnabled(false);
				} else if (actionCode.equals(HttpUtil.GETTEMPSIP)) {
					callNumber = "";
					callIPXCode = result;
					mHandler.sendEmptyMessage(5);
				}
			} catch (Exception e) {
				// 回复无法解析时提示操作失败
				if (appRuning)
					tipsDialogUtil.showTipsDialog(getString(R.string.result_error));
			}
		}
	}
}
