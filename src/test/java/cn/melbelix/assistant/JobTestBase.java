package cn.melbelix.assistant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import cn.melbelix.assistant.server.ApiServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the job tests: the replacement servers and the service binding. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected ApiServer server;
	protected PJApplication app;

	@Before
	public void startHost() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		app = (PJApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopHost() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("loginfo", Context.MODE_PRIVATE);
	}

	/** Creates SipService and hands its binder to bindService, as Android does. */
	protected SipService bindSipService() {
		Intent intent = new Intent(app, SipService.class);
		SipService service = Robolectric.buildService(SipService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, SipService.class), service.onBind(intent));
		return service;
	}
}
