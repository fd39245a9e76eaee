/*
 * Checks for a newer app build on a background thread. It fetches a version number as text from
 * the update server, compares it with the installed versionCode, and reports the result only
 * through an ACION_NEW_VERSION broadcast carrying the boolean hasNewVersion. Each checkVersion
 * call starts a new thread.
 */
package cn.melbelix.assistant.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.melbelix.assistant.HttpUtil;
import cn.melbelix.assistant.PJBTMessage;

import java.io.IOException;

public class SoftUpdateThread{

    private Context mContext;
    private Thread checkThread;

    public SoftUpdateThread(Context context) {
        this.mContext = context;
    }

    public void checkVersion() {
        checkThread = new Thread(new HttpThread());
        checkThread.start();
    }

    public int getVersion() {
        PackageManager manager = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed lookup yields 0, so any positive remote version then counts as newer.
        return info == null ? 0 : info.versionCode;
    }

    class HttpThread implements Runnable {
        @Override
        public void run() {
            HttpUtil sendHttp = new HttpUtil();
            // If the fetch throws IOException, the default "0" is compared, which never exceeds a
            // non-negative versionCode.
            String versionsrc = "0";
            try {
                versionsrc = sendHttp.httpConnectUrl(String.format("%s/app/ver.txt", "http://update-server.example"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d("sip",getVersion()+"version "+versionsrc);
            Intent newVersionIntent = new Intent(PJBTMessage.ACION_NEW_VERSION);
            // A response that is null or not a plain integer throws NumberFormatException here,
            // which ends the thread with no broadcast.
            boolean hasNewVersion = Integer.parseInt(versionsrc)>getVersion();
            newVersionIntent.putExtra("hasNewVersion",hasNewVersion);
            mContext.sendBroadcast(newVersionIntent);
        }
    }
}
