/*
 * Checks the boot-completed broadcast: with no state saved it starts no service, and once a state
 * is saved under NormalNodifyServiceState it starts one that resolves to NormalNodifyService and
 * carries that state as pMessage.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Idling the main looper delivers the broadcast, so any service start it causes is recorded
	 * before the next started service is taken.
	 */
	private Intent boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootRestartsServiceWithSavedState() throws Exception {
		assertNull(boot());

		new FileService(app).save("NormalNodifyServiceState", "127.0.0.1:9000:player");
		Intent started = boot();
		assertEquals("127.0.0.1:9000:player", started.getStringExtra("pMessage"));
		assertEquals(NormalNodifyService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}
}
