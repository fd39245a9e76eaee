/*
 * Serves as the process-wide application object that holds SIP login and call state and wraps the
 * pjsua calls that use it. The constructor publishes the instance through static getters, and the
 * lazily fetched system services and wake lock live in static fields. CheckLogin builds an account
 * from the registration fields and stores its id in gl_accid, which makeCall then dials from;
 * callAnswer and callHangup act on a call id supplied by the caller. Helper methods write strings
 * or logcat output to a crash folder on external storage and delete directory trees.
 */
package cn.melbelix.assistant;

import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pjsip_cred_data_type;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_call_info;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_msg_data;

@SuppressWarnings("deprecation")
public class PJApplication extends Application {

    /**
     * Set in the constructor rather than in onCreate, so it is available as soon as the framework
     * instantiates the application; before that the static getters return null.
     */
    public static PJApplication sInstance;
    public static String mAppid_qq = "QQ_APP_ID";

    public PJApplication() {
        super();
        sInstance = this;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Field initialisers run during construction, so this check sees errorDebug's declared
        // value unless something changes it before onCreate.
        if (errorDebug) {
            CrashHandler catchHandler = CrashHandler.getInstance();
            catchHandler.init(getApplicationContext());
        }

    }

    public static PJApplication getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return getInstance();
    }

    public static AudioManager sAudioManager;
    private static PowerManager sPowerManager;
    private static PowerManager.WakeLock sPowerManagerLock;
    public SensorManager sSensorManager;
    public static pjsua_acc_config acc_config;
    public String lastFileName;

    /**
     * Each service getter fetches the system service on first use and caches it; a null result is
     * not cached, so the lookup is repeated on the next call.
     */
    public AudioManager getAudioManager() {
        if (sAudioManager == null) {
            sAudioManager = (AudioManager) getContext().getSystemService(
                    Context.AUDIO_SERVICE);
        }
        return sAudioManager;
    }

    public SensorManager getSensorManager() {
        if (sSensorManager == null) {
            sSensorManager = (SensorManager) getContext().getSystemService(
                    Context.SENSOR_SERVICE);
        }
        return sSensorManager;
    }

    public PowerManager getPowerManager() {
        if (sPowerManager == null) {
            sPowerManager = (PowerManager) getContext().getSystemService(
                    Context.POWER_SERVICE);
        }
        return sPowerManager;
    }

    /**
     * Creates the partial wake lock once, then acquires it only if it is not already held, so
     * repeated calls keep a single hold. Returns false only when the system hands back no power
     * manager or no lock.
     */
    public boolean acquirePowerLock() {
        if (sPowerManagerLock == null) {
            PowerManager pm = getPowerManager();
            if (pm == null) {
                Log.e("MBP", "Null Power manager from the system");
                return false;
            }
            sPowerManagerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MBP");
            if (sPowerManagerLock == null) {
                Log.e("MBP",
                        "Null Power manager lock from the system");
                return false;
            }
            // With reference counting off, one release frees the lock however many times acquire
            // ran, which matches the isHeld guards in both methods.
            sPowerManagerLock.setReferenceCounted(false);
        }

        synchronized (sPowerManagerLock) {
            if (!sPowerManagerLock.isHeld()) {
                Log.d("MBP", "acquirePowerLock()");
                sPowerManagerLock.acquire();
            }
        }
        return true;
    }

    /**
     * Releases only when held, so calling it before acquirePowerLock or twice in a row does
     * nothing; it returns true in every case.
     */
    public boolean releasePowerLock() {
        if (sPowerManagerLock != null) {
            synchronized (sPowerManagerLock) {
                if (sPowerManagerLock.isHeld()) {
                    Log.d("MBP", "releasePowerLock()");
                    sPowerManagerLock.release();
                }
            }
        }
        return true;
    }

    /**
     * Maps a user name to the display name used in CheckLogin's SIP URI: a name containing "@" is
     * returned whole, a "weibo" prefix gives "WEIBO", a "qq" prefix gives "QQ", and anything else
     * gives an empty string. For example "qq1234" yields "QQ". A null name throws
     * NullPointerException.
     */
    public String getUserTag(String username) {
        String userTag = "";
        if (username.contains("@")) {
            userTag = username;
        } else if (username.startsWith("weibo")
                || username.startsWith("qq")) {
            if (username.startsWith("weibo"))
                userTag = "WEIBO";
            else
                userTag = "QQ";
        }
        return userTag;
    }

    /**
     * String constants for keys and names used by other classes; none of them is read inside this
     * class.
     */
    public static final String AUTOLOGIN = "auto_login";
    public static final String THIRDLOGIN = "third_login";
    public static final String IPXSN = "ipx_sn";
    public static final String CLOUDACCOUNT = "cloudAccount";
    public static final String VOCLOUDDOM = "http://app-host.example/app/?";
    public static final String SHARENAME = "loginfo";
    public static final String ALREADY_SAVE = "already_save";
    public static final String ISAUTOLOGIN = "autologin";
    public static final String ISREMENBERPWD = "ispwdremenber";
    public static final String NEEDSHORTCUT = "hasshortcut";
    public static final String REFUSEPHONE = "refusephone";
    public static final String CALLCHECKNET = "isnetdetection";
    public static final String INTENTFROM = "intent_from";
    public static final String SCANEXTNAME = "vocloudmk";
    public static final String SCANRESULT = "fromcodescan";

    public static int NAMEMAXLENTH = 20;
    public static int PASSWORDLENTH = 6;
    public static String srv_ip = "203.0.113.10";
    /**
     * Static account id written by CheckLogin; -1 means no account has been added. makeCall passes
     * this value to pjsua as the calling account.
     */
    public static int gl_accid = -1;
    public String reg_srv = "203.0.113.10";
    public int reg_port = 8060;
    public String reg_uname = "";
    public String reg_pwd = "123456";
    public int reg_time_out = 60;
    public String cloudAccount = "";
    public String ipxToken = "";
    public String ipxUser = "";
    public String ipxUPwd = "";
    public String isIPXActive = "1";


    public long log_level = 1;

    static private DateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ss");


    public pjsua_call_info callInfo;
    /**
     * Set by makeCall only when pjsua accepts an outgoing call; -1 until then.
     */
    public int gl_callid = -1;
    public int gl_acc_id = -1;
    public int net_speed_lost = 1000;
    public boolean auto_login = true;
    public boolean gl_hassip = false;
    public boolean gl_online = false;
    public boolean gl_gsm_incall = false;
    public boolean gl_net_check = true;
    public boolean gl_voip_incall = false;
    public boolean gl_refuse_phone = false;//不接打电话
    /**
     * Starts at the bye state, meaning no call is in progress, using the PJBTMessage state
     * strings.
     */
    public String get_call_state = PJBTMessage.CALL_STATE_BYE;
    public boolean call_type_incoming = false;
    public String sipPort = "8060";
    public int app_keep_alive = 90; //长连接最大时间
    public boolean errorDebug = false;// install the crash handler when set


    public static final String IP_REG = "reg_ip";
    public static final String NAME_REG = "reg_name";
    public static final String PWD_REG = "reg_pwd";
    public static final String PORT_REG = "reg_port";
    public static final String TIMEOUT_REG = "reg_timeout";

    public static final String ACCOUNTSTATE = "accountState";
    public static final String TOKENCODE = "tokenCode";


    /**
     * Adds the SIP account to pjsua and returns its id, or -1 on failure.
     */
    public int CheckLogin() {
        int st;
        int[] p_acc_id = new int[1];
        final pjsua_acc_config acf = new pjsua_acc_config();
        pjsua.acc_config_default(acf);

        String fullurl = String.format("\"%s\"<sip:%s@%s:%s>", getUserTag(this.ipxUser), this.cloudAccount,
                this.reg_srv, this.reg_port);

        acf.setId(pjsua.pj_str_copy(fullurl));

        acf.setReg_timeout(this.reg_time_out);
        acf.setReg_delay_before_refresh(5);
        acf.setReg_retry_interval(20);
        acf.setKa_interval(60);
        acf.setReg_uri(pjsua.pj_str_copy(fullurl));
        acf.setProxy_cnt(0);
        acf.setCred_count(1);
        acf.setReg_use_proxy(0);
        acf.setUse_rfc5626(0);
        // The account is added without sending a REGISTER at this point.
        acf.setRegister_on_acc_add(pjsuaConstants.PJ_FALSE);

        pjsip_cred_info cred = acf.getCred_info();
        // Realm "*" lets pjsip answer an authentication challenge from any realm with this
        // credential; the password from ipxUPwd is supplied as plain-text credential data.
        cred.setRealm(pjsua.pj_str_copy("*"));
        cred.setUsername(pjsua.pj_str_copy(this.cloudAccount));
        cred.setData_type(pjsip_cred_data_type.PJSIP_CRED_DATA_PLAIN_PASSWD
                .swigValue());
        cred.setData(pjsua.pj_str_copy(this.ipxUPwd));
        acf.setCred_info(cred);

        // PJ_TRUE makes this pjsua's default account; the new id comes back through the
        // one-element array.
        st = pjsua.acc_add(acf, pjsuaConstants.PJ_TRUE, p_acc_id);

        if (st == pjsua.PJ_SUCCESS) {
            gl_accid = p_acc_id[0];
            Log.d("tag", "create accout sucess" + gl_accid);
        } else {
            gl_accid = -1;
            Log.d("tag", "create accout failed" + gl_accid);
        }

        return gl_accid;

    }

    /**
     * Dials ipxsn at the registration server from the account in gl_accid, so CheckLogin must have
     * succeeded first. Returns the raw pjsua status, and gl_callid is updated only on success.
     */
    public int makeCall(String ipxsn, String call_number)
            throws SipService.SameThreadException {
        String call_url = String.format("<sip:%s@%s:%d>", ipxsn, this.reg_srv,
                this.reg_port);
        Log.d("cloudAccount", call_url + "cloudAccount" + this.cloudAccount);
        byte[] userData = new byte[1];
        pjsua_call_setting cs = new pjsua_call_setting();
        pjsua_msg_data msgData = new pjsua_msg_data();
        pjsua.call_setting_default(cs);
        cs.setAud_cnt(1);
        cs.setVid_cnt(0);
        cs.setFlag(0);

        pjsua.msg_data_init(msgData);
        // A small pool holds the extra header; it is released after call_make_call returns,
        // whether the call succeeded or failed.
        pj_pool_t mbpool = pjsua.pjsua_pool_create("mbp", 512, 512);
        // The header is added only for a non-empty number; a failed add is only left unlogged, and
        // the call still goes out without the header.
        if (!TextUtils.isEmpty(call_number)) {
            // pass the callee in a custom SIP header
            int res = pjsua.csipsimple_msg_data_add_cloud_hdr(mbpool, msgData,
                    pjsua.pj_str_copy("cloud-ext"),
                    pjsua.pj_str_copy(call_number));
            if (res == pjsuaConstants.PJ_SUCCESS) {
                Log.d("app", "success to add Xtra hdr (cloud-ext : "
                        + call_number + ") ");
            }
        }


        int[] p_call_id = new int[1];

        int st = pjsua.call_make_call(gl_accid, pjsua.pj_str_copy(call_url),
                cs, userData, msgData, p_call_id);
        if (st == pjsua.PJ_SUCCESS) {
            gl_callid = p_call_id[0];
        }
        pjsua.pj_pool_release(mbpool);
        return st;
    }

    /**
     * Answers with audio only and no video; code is the SIP status code sent in the response, such
     * as 180 or 200.
     */
    public int callAnswer(int call_id, int code)
            throws SipService.SameThreadException {
        pjsua_call_setting cs = new pjsua_call_setting();
        pjsua.call_setting_default(cs);
        cs.setAud_cnt(1);
        cs.setFlag(0);
        cs.setVid_cnt(0);

        return pjsua.call_answer2(call_id, cs, code, null, null);
    }

    public int callHangup(int call_id, int code)
            throws SipService.SameThreadException {
        return pjsua.call_hangup(call_id, code, null, null);
    }

    // 将字符串写到文件

    public static String write2File(String currentVersion) {
        // Writes the string to crash-<yyyy-MM-dd-HH-mm-ss>-<millis>.log under crash/ on external
        // storage and returns that file name, or null if writing or closing throws. When storage
        // is not mounted nothing is written, but the generated name is still returned.
        String filename = null;
        FileOutputStream fos = null;
        try {
            long current = System.currentTimeMillis();
            String curDate = formatter.format(new Date());
            filename = "crash-" + curDate + "-" + current + ".log";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String path = Environment.getExternalStorageDirectory()
                        .getPath() + "/crash/";

                File dir = new File(path);
                if (!dir.exists()) {
                    // mkdirs also creates any missing parent directories; its result is not
                    // checked, so a failure surfaces as an exception from the stream below.
                    dir.mkdirs();
                }
                fos = new FileOutputStream(path + filename);
                fos.write(currentVersion.getBytes());
            }
        } catch (Exception e) {
            filename = null;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    filename = null;
                }
            }
        }
        return filename;
    }

    /**
     * Runs "logcat -c" as a separate process to empty the log buffer and does not wait for it to
     * finish.
     */
    public void clearLogcat() {
        try {
            Runtime.getRuntime().exec("logcat -c"); // clean current logcat
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /* collect logcat from systerm of this phone */
    public void getLogcat() {
        // Starts logcat writing to a file named the same way as in write2File, in the same crash
        // folder, and returns without waiting. The folder is not created here.
        String filename;
        try {
            long current = System.currentTimeMillis();
            String curDate = formatter.format(new Date());
            filename = "crash-" + curDate + "-" + current + ".log";
            String exeStr = String.format("logcat -f %s/crash/%s",
                    Environment.getExternalStorageDirectory().getPath(),
                    filename);
            Runtime.getRuntime().exec(exeStr);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Deletes the files and subdirectories at every depth, leaving the folder itself. Returns false
     * for a missing path or a non-directory, and true only if at least one subdirectory was found.
     */
    public static boolean delAllFile(String path) {
        boolean flag = false;
        File file = new File(path);
        if (!file.exists()) {
            return flag;
        }
        if (!file.isDirectory()) {
            return flag;
        }
        String[] tempList = file.list();
        File temp = null;
        for (int i = 0; i < tempList.length; i++) {
            if (path.endsWith(File.separator)) {
                temp = new File(path + tempList[i]);
            } else {
                temp = new File(path + File.separator + tempList[i]);
            }
            if (temp.isFile()) {
                temp.delete();
            }
            if (temp.isDirectory()) {
                // Recursion goes through delFolder, which empties the subdirectory and then
                // removes it.
                delFolder(path + "/" + tempList[i]);// 删除子文件夹及其中的文件
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Contents are removed first because File.delete cannot remove a non-empty directory; failures
     * are not reported to the caller.
     */
    public static void delFolder(String folderPath) {
        try {
            delAllFile(folderPath); // 删除完里面所有内容
            new File(folderPath).delete(); // 删除空文件夹

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
