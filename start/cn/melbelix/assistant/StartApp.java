package cn.melbelix.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.melbelix.assistant.activity.PjSip;
import cn.melbelix.assistant.server.ApiServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine: the replacement servers of stubs/ run, then Android's part is
 * played by Robolectric: the application, then the manifest's launcher activity, and each activity
 * it starts in turn. The screen shown is drawn to target/start.png and its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0);
		// Java HTTP clients that honour http.proxyHost and http.proxyPort then send plain-HTTP
		// requests to the local server, whatever host the URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		PJApplication app = (PJApplication) RuntimeEnvironment.getApplication();
		// The host hands bindService the service it started, as Android does.
		Intent serviceIntent = new Intent(app, SipService.class);
		// create() runs the service's onCreate, so the binder handed out comes from a created
		// service.
		SipService service = Robolectric.buildService(SipService.class, serviceIntent).create().get();
		// The shadow hands this binder to a bindService call made with an intent matching
		// serviceIntent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
				new ComponentName(app, SipService.class), service.onBind(serviceIntent));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, PjSip.class);
		Activity shown = launch(PjSip.class, launch);
		// Each launch can queue further activities, so the loop runs until the queue is empty.
		// shown ends as the last activity not finishing after its launch. For example, when PjSip
		// finishes in favour of LoginActivity, LoginActivity is the one shown.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity started = launch(type, next);
			if (!started.isFinishing())
				shown = started;
		}
		// Twenty rounds of 50 ms, about a second, in which work that other threads posted to the
		// main looper is run before drawing.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View root = shown.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " (target/start.png)");
		printTexts(root);
		server.stop();
	}

	/** As Android does, an activity that finishes in onCreate is neither started nor resumed. */
	private static Activity launch(Class<? extends Activity> type, Intent intent) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (!controller.get().isFinishing())
			controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		return controller.get();
	}

	/**
	 * Walks the view tree depth first in child order. A view that is not VISIBLE cuts off its
	 * whole subtree. TextView subclasses such as buttons and edit fields are printed too when
	 * their text is non-empty.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
