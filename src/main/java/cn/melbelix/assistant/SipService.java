/*
 * Runs the app's SIP stack as a bound Android service and links it to phone, audio and
 * notification state. onCreate loads and configures the native pjsua stack. It then registers a
 * receiver that turns call-state broadcasts into flags on the shared PJApplication, ringer and
 * audio-mode changes, and re-broadcasts them for the UI. A telephony listener tracks GSM calls in
 * the same shared flags and can end a ringing GSM call while a VoIP call is active. onDestroy
 * hangs up all calls before destroying the stack, then drops the receiver, listener and wake lock.
 */
package cn.melbelix.assistant;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cn.melbelix.assistant.activity.HangupPhoneCall;
import cn.melbelix.assistant.activity.MyOwnIPX;
import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.tools.SoftUpdateThread;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

import org.pjsip.pjsua.csipsimple_config;
import org.pjsip.pjsua.dynamic_factory;
import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pjsip_timer_setting;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_transport_config;

public class SipService extends Service {

	private static final String TAG="SipService";

	private TelephonyManager managerPhone;
	public PJApplication mApplication;
	private PendingIntent kaPendingIntent;
	private AlarmManager amAlarmManager;
	private BroadcastReceiver calleventReceiver;
	private AudioManager aManager;
	private SipCallBack sipCallback;
	private NotificationManager notificationManager;
	private Ringer ringer;
	private PowerManager.WakeLock mWakeLock;
	private ITelephony mITelephony;
	private String incomingNumber;
	private PhoneStateListener phoneListener;
	/**
	 * Memory pool for the native stack, created in StartPjsip with 1000 bytes initial size and
	 * 1000 bytes per increment.
	 */
	pj_pool_t mbpool;
	/**
	 * One-element out-parameter that pjsua.transport_create fills with the id of the UDP transport
	 * created at startup.
	 */
	int[] gl_udp_tid = new int[1];
	private csipsimple_config cssCfg;
	private pjsua_config ua_cfg;
	private pjsua_media_config media_cfg;
	private pjsua_logging_config log_cfg;
	/**
	 * Handed to every binder, so clients in the same process get this service object and call its
	 * methods directly.
	 */
	private ServerBinder binderSer = new ServerBinder();

	public class SameThreadException extends Exception {
		private static final long serialVersionUID = -905639124232613768L;

		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binderSer;
	}

	public class ServerBinder extends Binder {
		public SipService getService() {
			return SipService.this;
		}
	}

	@Override
	public void onCreate() {
		// The cast requires the manifest to declare PJApplication as the application class,
		// because the service keeps its shared call flags there.
		mApplication = (PJApplication) getApplication();
		if (amAlarmManager == null) {
			Intent mIntent = new Intent(BroadcastMessage.ACTION_KEEPALIVE);
			kaPendingIntent = PendingIntent.getBroadcast(this, 1, mIntent, 0);
		}
		// StartPjsip must run before registBroadcast's receiver gets call events, because the
		// receiver uses ringer and ringer is only created once the stack has initialised. aManager
		// and notificationManager are set a few lines later, before any broadcast can be
		// delivered.
		mApplication.acquirePowerLock();
		SoftUpdateThread checkThread = new SoftUpdateThread(this);
		checkThread.checkVersion();
		StartPjsip();
		registBroadcast();
		aManager = mApplication.getAudioManager();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		listenTelPhone();

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null && mWakeLock == null) {
			// Screen-bright and acquire-causes-wakeup flags let wakeup() turn the screen on for an
			// incoming call. ON_AFTER_RELEASE keeps it lit a little after release.
			mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "vbox");
		}
	}

	/**
	 * 监听手机通话状态
	 */
	public void listenTelPhone() {
		managerPhone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		try {
			// getITelephony is a hidden method, so it is reached by reflection. If that fails,
			// mITelephony stays null and hangupPhoneCall's catch absorbs the resulting exception.
			Method getItelMethod = TelephonyManager.class.getDeclaredMethod(
					"getITelephony", (Class[]) null);
			getItelMethod.setAccessible(true);
			mITelephony = (ITelephony) getItelMethod.invoke(managerPhone,
					(Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The listener is kept in phoneListener so onDestroy can detach the same instance with
		// LISTEN_NONE.
		managerPhone.listen(phoneListener = new PhoneStateListener() {

			public void onCallStateChanged(int state, String incomingNumber) {
				Log.d("telephone", "收到手机通话状态 " + state);
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					// 挂断
					mApplication.gl_gsm_incall = false;
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					// 来电
					mApplication.gl_gsm_incall = true;
					SipService.this.incomingNumber = incomingNumber;
					// Only when a VoIP call is flagged does a ringing GSM call get handled.
					// gl_refuse_phone chooses between ending it at once and opening
					// HangupPhoneCall with the caller's number so the user can decide.
					if (mApplication.gl_voip_incall) {
						if (mApplication.gl_refuse_phone) {
							SipService.this.hangupPhoneCall();
						} else {
							Intent intent = new Intent(SipService.this,
									HangupPhoneCall.class).addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
									"incomingnumber", incomingNumber);
							startActivity(intent);
						}
					}
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					mApplication.gl_gsm_incall = true;
					// 摘机
					break;
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void registBroadcast() {
		calleventReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Every recognised call state is forwarded unchanged as a CALL_MESSAGE_SERVER
				// broadcast after the shared state is updated. An unknown state is still forwarded
				// but changes nothing.
				if (intent.getAction().equals(PJBTMessage.CALL_MESSAGE_EVETNT)) {
					String call_state = intent
							.getStringExtra(PJBTMessage.CALL_EVENT_STATE);
					if (call_state != null) {
						Log.d("SipService", "收到广播获取状态值" + call_state);
						Intent serverIntent = new Intent(
								PJBTMessage.CALL_MESSAGE_SERVER);
						serverIntent.putExtra(PJBTMessage.CALL_EVENT_STATE,
								call_state);
						/**
						 * 根据状态值更新通话状态并转发
						 */
						if (call_state.equals(PJBTMessage.CALL_STATE_INCOMING)) {
							//音频设置
							if (!ringer.isRinging()) {
								ringer.ring();
							}
								// An incoming VoIP call rings through the loudspeaker, so the mode
								// switches to ringtone and the speaker is forced on.
								aManager.setMode(AudioManager.MODE_RINGTONE);
								if (aManager.isSpeakerphoneOn() == false) {
									aManager.setSpeakerphoneOn(true);
								}
							mApplication.gl_voip_incall = true;
							mApplication.get_call_state = getResources()
									.getString(R.string.incoming);
						} else if (call_state.equals(PJBTMessage.CALL_STATE_BYE)) {
							mApplication.gl_voip_incall = false;
							Log.d(TAG, "I have got the phone call");
							// Cancels the ongoing call notification, which shownofity posts under
							// the same ic_launcher id.
							notificationManager
									.cancel(R.drawable.ic_launcher);
							// The serverhangup extra copies the sender's hangup flag and defaults
							// to true when the incoming intent lacks it.
							serverIntent
									.putExtra(
											"serverhangup",
											intent
													.getBooleanExtra(
															PJBTMessage.CALL_EVENT_HANGUP,
															true));
							// -1 marks that there is no current call id.
							mApplication.gl_callid = -1;
							if (ringer.isRinging()) {
								ringer.stopRing();
							}
						} else if (call_state.equals(PJBTMessage.CALL_STATE_RING)) {
							// Ring, busy and trying all show the dialing text while the call is
							// still being set up.
							mApplication.gl_voip_incall = true;
							mApplication.get_call_state = getResources()
									.getString(R.string.dialing);
						} else if (call_state.equals(PJBTMessage.CALL_STATE_BUSY)) {
							mApplication.gl_voip_incall = true;
							mApplication.get_call_state = getResources()
									.getString(R.string.dialing);
						} else if (call_state
								.equals(PJBTMessage.CALL_STATE_TRYING)) {
							mApplication.gl_voip_incall = true;
							mApplication.get_call_state = getResources()
									.getString(R.string.dialing);
						} else if (call_state
								.equals(PJBTMessage.CALL_STATE_CONNECTED)) {// 呼叫成功
							// Connected and 183 both stop local ringing and show the in-call text.
							// Early media from a 183 is treated like an answered call.
							if (ringer.isRinging()) {
								ringer.stopRing();
							}
							mApplication.gl_voip_incall = true;
							mApplication.get_call_state = getResources()
									.getString(R.string.incalling);
						} else if (call_state.equals(PJBTMessage.CALL_STATE_183)) {
                         if (ringer.isRinging()) {
 								ringer.stopRing();
 							}
 							mApplication.gl_voip_incall = true;
 							mApplication.get_call_state = getResources()
 									.getString(R.string.incalling);
						}
						sendBroadcast(serverIntent);
					}
				}else if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))//下载完成
				{
					// The download id doubles as the notification id. It is narrowed to int for
					// cancel, so only the low 32 bits are used.
					long doneDownloadId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
					notificationManager.cancel((int) doneDownloadId);
					//下载管理器
					DownloadManager mFileDownload = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(doneDownloadId);
					Cursor c = mFileDownload.query(query);
					String filePath = null;
					// A file path is taken only for a row that exists and reports success. Any
					// other status leaves filePath null and the method returns before trying to
					// install.
					if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
						filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					}
					c.close();
					if (filePath == null) {// 下载失败或已取消，没有可安装的文件
						return;
					}
					Uri fileUri = Uri.parse(filePath);
					Intent openfile = new Intent();
					openfile.setAction(android.content.Intent.ACTION_VIEW);
					// The downloaded file is offered to the package installer via its APK MIME
					// type. NEW_TASK is needed because a service has no activity task of its own.
					openfile.setDataAndType(fileUri,
							"application/vnd.android.package-archive");
					openfile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(openfile);
					Toast.makeText(SipService.this, "下载完成", Toast.LENGTH_SHORT).show();
				}else if(intent.getAction().equals("com.vocloud.refuse_incoming")){
					hangupPhoneCall();
				}
			}
		};
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction(PJBTMessage.CALL_MESSAGE_EVETNT);
		callFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// The same receiver is registered twice: once with no permission for call and download
		// events, and once for the refuse action, whose senders must hold the named permission.
		registerReceiver(calleventReceiver, callFilter);
		// 拒接来电只听本应用（持有签名权限者）发出的广播
		registerReceiver(calleventReceiver, new IntentFilter("com.vocloud.refuse_incoming"),
				"cn.melbelix.assistant.permission.REFUSE_INCOMING", null);
	}

	public void StartPjsip() {
		// stlport_shared is loaded first so the C++ runtime needed by the JNI library is already
		// present when pjsipjni loads.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("pjsipjni");
		TimerWrapper.create(SipService.this);
		int status = pjsua.create();
		if (status != pjsua.PJ_SUCCESS) {
			Log.d(TAG, "init stack failed");
		} else {
			Log.d(TAG, "init stack success");
			
			cssCfg = new csipsimple_config();
			ua_cfg = new pjsua_config();
			media_cfg = new pjsua_media_config();
			log_cfg = new pjsua_logging_config();
			mbpool = pjsua.pjsua_pool_create("mbp", 1000, 1000);

			// Defaults fill every field first. The setters below then override only the ones that
			// matter here.
			pjsua.config_default(ua_cfg);
			pjsua.logging_config_default(log_cfg);
			pjsua.media_config_default(media_cfg);
			
			log_cfg.setLevel(mApplication.log_level);
			log_cfg.setConsole_level(mApplication.log_level);
			log_cfg.setMsg_logging(pjsuaConstants.PJ_TRUE);
			

			ua_cfg.setUser_agent(pjsua.pj_str_copy(getResources().getString(R.string.app_name)));
			// Up to 20 simultaneous calls. Zero counts mean no DNS servers, STUN servers or
			// outbound proxies are configured.
			ua_cfg.setMax_calls(20);
			ua_cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);
			ua_cfg.setNat_type_in_sdp(0);
			ua_cfg.setNameserver_count(0);
			ua_cfg.setStun_srv_cnt(0);
			ua_cfg.setOutbound_proxy_cnt(0);
			pjsip_timer_setting timerSetting = ua_cfg.getTimer_setting();		
			// Session timer values are in seconds: a 90-second minimum session expiry and a
			// 1800-second (30-minute) requested expiry.
			timerSetting.setMin_se(90);
			timerSetting.setSess_expires(1800);
			ua_cfg.setTimer_setting(timerSetting);
			  
			media_cfg.setNo_vad(pjsuaConstants.PJ_FALSE);
			media_cfg.setQuality(9);
			media_cfg.setChannel_count(1);	
			media_cfg.setSnd_clock_rate(pjsua.PJSUA_DEFAULT_CLOCK_RATE);
			media_cfg.setEnable_ice(0);
		 	media_cfg.setEnable_turn(0);
			media_cfg.setEc_tail_len(200);
			media_cfg.setEc_options(3);
			media_cfg.setNo_vad(1);
			media_cfg.setQuality(4);
			
			// At a 16000 Hz clock with 20 ms frames and one channel, each audio frame holds 16000
			// × 0.020 = 320 samples.
			media_cfg.setClock_rate(16000);

			
			media_cfg.setAudio_frame_ptime(20);
		    


			sipCallback = new SipCallBack();
			sipCallback.initService(this);
			ringer = new Ringer(this);
			// The callback object is installed before csipsimple_init so call and registration
			// events reach SipCallBack as soon as the stack runs.
			pjsua.setCallbackObject(sipCallback);
			



			pjsua.csipsimple_config_default(cssCfg);
			
			// g729 codec loaded as an extra shared library
			dynamic_factory[] cssCodecs=cssCfg.getExtra_aud_codecs();
			// Only slot 0 of the extra codec array is filled. For this package the path becomes
			// /data/data/cn.melbelix.assistant/lib/libpj_g729_codec.so, and the stack looks up the
			// named init function in that library.
			cssCodecs[0].setShared_lib_path(pjsua.pj_str_copy(String.format("/data/data/%s/lib/libpj_g729_codec.so",PJApplication.class.getPackage().getName())));
			cssCodecs[0].setInit_factory_name(pjsua.pj_str_copy("pjmedia_codec_g729_init"));
		
			// A count of 1 makes the stack read only the slot filled above.
			cssCfg.setExtra_aud_codecs_cnt(1);
		
			status = pjsua.csipsimple_init(ua_cfg, log_cfg, media_cfg, cssCfg,
					this);
			if (status != pjsua.PJ_SUCCESS) {
				Log.d(TAG, "sip init failed");
				pjsua.csipsimple_destroy(1);
			} else {
				Log.d(TAG, "sip init success");
				// The higher value is offered first, giving the order G729, then PCMA, then PCMU.
				// Priority 0 disables a codec in pjsua, so every other listed codec is left out of
				// offers.
				pjsua.codec_set_priority(pjsua.pj_str_copy("G729"),(short) 128);
				pjsua.codec_set_priority(pjsua.pj_str_copy("PCMA"),(short) 127);
				pjsua.codec_set_priority(pjsua.pj_str_copy("PCMU"),(short) 126);
				pjsua.codec_set_priority(pjsua.pj_str_copy("iLBC"),(short) 0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("GSM"), (short) 0);
                pjsua.codec_set_priority(pjsua.pj_str_copy("SILK"), (short) 0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("G722"),(short)0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("AMR"), (short) 0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("ISAC"), (short) 0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("speex/32000"), (short) 0);				
				pjsua.codec_set_priority(pjsua.pj_str_copy("speex/16000"), (short) 0);
				pjsua.codec_set_priority(pjsua.pj_str_copy("speex/8000"), (short) 0);
				pjsua_transport_config udp_trans = new pjsua_transport_config();
				pjsua.transport_config_default(udp_trans);

				// Transport creation and start only happen after a successful init. Any later
				// failure destroys the stack, so the service then runs without SIP.
				status = pjsua.transport_create(
						pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, udp_trans,
						gl_udp_tid);
				if (status == pjsua.PJ_SUCCESS) {
					Log.d(TAG, "udp transport created");
					status = pjsua.start();
					if (status == pjsua.PJ_SUCCESS) {
						Log.d(TAG, "sip started"+mApplication.gl_acc_id);
						
						// Echo cancellation is set again after start, with the same 200 ms tail
						// and options as the media config.
						pjsua.set_ec(200, 3);
					} else {
						Log.d(TAG, "sip start failed..");
						pjsua.csipsimple_destroy(0);
					}
				} else {
					Log.d(TAG, "udp transport create failed..");
					pjsua.csipsimple_destroy(0);
				}

			}
		}
	}



	/**
	 * Routes audio to the earpiece for an active call. Each setting is changed only when it
	 * differs from the current one.
	 */
	public void audioInCall() {
		if (aManager.getMode() != AudioManager.MODE_IN_CALL) {
			aManager.setMode(AudioManager.MODE_IN_CALL);
		}
		if (aManager.isSpeakerphoneOn()) {
			aManager.setSpeakerphoneOn(false);
		}
	}

	/**
	 * Reverts to normal mode with the loudspeaker, the same routing the incoming-ring branch sets
	 * up.
	 */
	public void audioOutCall() {
		if (aManager.getMode() != AudioManager.MODE_NORMAL) {
			aManager.setMode(AudioManager.MODE_NORMAL);
		}
		if (!aManager.isSpeakerphoneOn()) {
			aManager.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Posts an ongoing notification whose text is status followed by notyinfo: status "Calling "
	 * with number "1001" shows "Calling 1001". Tapping it reopens MyOwnIPX with that number.
	 */
	public void shownofity(String notyinfo, String status) {
		
		Intent callIntent = new Intent(this, MyOwnIPX.class);
		callIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		callIntent.putExtra("callnumber", notyinfo);
		callIntent.putExtra(PJApplication.INTENTFROM, PjSip.IPXCALLING);
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing pending
		// intent, so the notification always opens the latest number.
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,
				callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification contentNotification = new Notification(
				R.drawable.ic_launcher, notyinfo, System.currentTimeMillis());
		contentNotification.setLatestEventInfo(this, getResources().getString(R.string.app_name), status
				+ notyinfo, mPendingIntent);
		contentNotification.flags = Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(R.drawable.ic_launcher, contentNotification);
	}

	
	/**
	 * Returns null only when no transport id is given. Otherwise it returns whatever the native
	 * call wrote into the one-element array.
	 */
	private Integer createLocalAccount(Integer transportId) {
		Integer ret = null;
		if (transportId != null) {
			int[] p_acc_id = new int[1];
			
			pjsua.acc_add_local(transportId, pjsua.PJ_TRUE, p_acc_id);

			Log.d(TAG, "creat local account");
			ret = p_acc_id[0];			
		}
		return ret;
	}
	

	private Integer createLocalTransportAndAccount(pjsip_transport_type_e type,
			int port) {
		Integer transportId = createTransport(type, port);
		return createLocalAccount(transportId);
	}

	/**
	 * Builds a transport on the given port. The id is read from the out-array, and a failed
	 * creation also destroys the whole stack.
	 */
	private Integer createTransport(pjsip_transport_type_e type, int port) {
		pjsua_transport_config cfg = new pjsua_transport_config();
		int udp_tid[] = new int[1];
		pjsua.transport_config_default(cfg);
		cfg.setPort(port);
		int status = pjsua.transport_create(type, 
				cfg, udp_tid);
		if (status == pjsua.PJ_SUCCESS) {
			Log.d(TAG, "udp transport created");			
		} else {
			Log.d(TAG, "udp transport create failed..");
			pjsua.csipsimple_destroy(0);
		}
		return udp_tid[0];
	}

	public void wakeup(){
		// The 10-second timeout releases the lock on its own if nothing releases it.
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire(10 * 1000); // in case acquire without release,
											// auto release after timeout
		}
	}	

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		TimerWrapper.destroy();
		mApplication.releasePowerLock();
		notificationManager.cancelAll();
		// Calls are hung up while the stack still exists. Destroying it first would leave nothing
		// to hang them up through.
		pjsua.call_hangup_all();
		pjsua.csipsimple_destroy(0);

		if (calleventReceiver != null) {
			unregisterReceiver(calleventReceiver);
		}
		managerPhone.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		if (amAlarmManager != null) {
			amAlarmManager.cancel(kaPendingIntent);
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}
	
	/**
	 * Ends the ringing GSM call through the reflected ITelephony. Ringer mode and both vibrate
	 * settings are captured first and written back afterwards, so they end as they were before
	 * endCall.
	 */
	public void hangupPhoneCall(){
		int ringMode = aManager.getRingerMode();
		int vibrate_type_ringer = aManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int vibrate_type_notification = aManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		
		try {
			boolean hangstate = mITelephony.endCall();
			Log.d("telephone", "收到手机自动挂断状态 " + hangstate);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		aManager.setRingerMode(ringMode);
		aManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vibrate_type_ringer);
		aManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vibrate_type_notification);
		
		//Notification
		String content = getString(R.string.notify_missed);
		// Tapping the missed-call notice opens the system call log. Its text joins notify_missed
		// with the number stored by the RINGING branch of the phone listener.
		Intent notifyIntent = new Intent(Intent.ACTION_VIEW);
		notifyIntent.setData(CallLog.Calls.CONTENT_URI);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent mPendingIntent = PendingIntent.getActivity(this, 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification contentNotification = new Notification(
				android.R.drawable.stat_notify_missed_call, null, System.currentTimeMillis());
		contentNotification.setLatestEventInfo(this, getResources().getString(R.string.app_name), content
				+ incomingNumber, mPendingIntent);
		// AUTO_CANCEL removes this notice when tapped, unlike the ongoing call notification.
		contentNotification.flags = Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(R.drawable.add_button, contentNotification);
	}
}
