/*
 * Measures network quality on a background thread and hands the result to a Handler. run() asks
 * the pjsua native layer for a speed test against the server on port 8060, waits one second, then
 * posts the packed speed/loss value in a Message's obj. pingIpAddr() is a separate synchronous
 * check that runs the system ping command five times.
 */
package cn.melbelix.assistant.activity;

import android.os.Handler;
import android.os.Message;

import cn.melbelix.assistant.PJApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.pjsip.pjsua.pjsua;

/**
 * 检查网络状态
 */
public class PingThread extends Thread {
	private Handler mHandler;

	public PingThread(Handler handler) {
		this.mHandler = handler;
	}

	public PingThread() {
		super();
		// Handler() binds to the Looper of the constructing thread, so this constructor must be
		// called on a thread that has one.
		mHandler = new Handler();
	}

	@Override
	public void run() {
		try {
			// 获取网络情况
			pjsua.vocloud_speed_test(PJApplication.gl_accid, PJApplication.srv_ip + ":8060");
			// The result is read only after this pause; an interrupt cuts the wait short but the
			// message is still sent.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Message msg = new Message();
		msg.obj = pjsua.get_speed_lost();
		
		mHandler.sendMessage(msg);
	}

	/**
	 * 使用系统ping命令进行网络状态检测
	 */
	public String pingIpAddr() {
		try {
			File ping = new File("/system/bin/ping");
			if(!ping.exists()){
				Runtime.getRuntime().exec("su");
			}
			Process p = Runtime.getRuntime().exec("ping -c 5 " + PJApplication.srv_ip);
			int status = p.waitFor();
			String result;
			if (status == 0) {
				result = "success";
			} else {
				result = "failed";
			}

			BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String resultInfo;
			while ((resultInfo = buf.readLine()) != null) {
				// Lines are appended with no separator, e.g. exit status 0 and output "PING x"
				// give "successPING x".
				result += resultInfo;
			}
			buf.close();
			p.destroy();
			return result;
		} catch (IOException e) {
			return "Fail: IOException";
		} catch (InterruptedException e) {
			return "Fail: InterruptedException";
		} catch (Exception e) {
			return "Fail:Exception";
		}
	}
}
