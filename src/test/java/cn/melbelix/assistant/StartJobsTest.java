/*
 * Checks that launching PjSip without a stored login hands over to LoginActivity, forwarding the
 * launch intent's extras, and finishes PjSip.
 */
package cn.melbelix.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.melbelix.assistant.activity.LoginActivity;
import cn.melbelix.assistant.activity.PjSip;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartJobsTest extends JobTestBase {

	@Test
	public void firstStartWithoutLoginGoesToLoginKeepingExtras() {
		Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("scan", true);
		// Only create runs, because PjSip is expected to start the login screen and finish from
		// onCreate.
		ActivityController<PjSip> main = Robolectric.buildActivity(PjSip.class, launch).create();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// scan is set only on the launch intent, so finding it here shows the extras were copied
		// onto the login intent.
		assertTrue(next.getBooleanExtra("scan", false));
		assertTrue(main.get().isFinishing());
	}
}
