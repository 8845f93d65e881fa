/*
 * Drives NormalNodifyService only through broadcasts. AddFszbNodify adds a notification with a
 * ticker, title, content and delay, and TIME_TICK fires the queued ones that have come due. The
 * tests read the queue back from the NormalOfflineNodify file, where each entry is saved as
 * ticker:title:content:0:dueMillis; so they can see what stays queued after adding, ticking,
 * clearing and reloading on create.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNodifyTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same application context as the service, so it reads the files the service writes.
	 */
	private final FileService file = new FileService(app);

	/**
	 * sendBroadcast only queues the delivery, so idling the main looper runs the receivers before
	 * the caller asserts.
	 */
	private void broadcast(Context sender, Intent intent) {
		sender.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void add(String content, String delay) {
		add(app, content, delay);
	}

	/**
	 * Gives each field its own prefix so assertions can tell ticker, title and content apart; the
	 * delay goes as a string, and the tick test shows that 1 is due after 1.1 s while 600 is not.
	 */
	private void add(Context sender, String content, String delay) {
		Intent intent = new Intent("AddFszbNodify");
		intent.putExtra("ticker", "ticker " + content);
		intent.putExtra("title", "title " + content);
		intent.putExtra("content", content);
		intent.putExtra("delay", delay);
		broadcast(sender, intent);
	}

	/**
	 * TIME_TICK is the trigger the tests use to make the service fire due entries and rewrite the
	 * saved queue.
	 */
	private void tick() {
		broadcast(app, new Intent("android.intent.action.TIME_TICK"));
	}

	private List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	private String text(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void scheduleShowsDueAtOnceAndSavesLater() throws Exception {
		// Each test creates the service before sending any broadcast.
		Robolectric.buildService(NormalNodifyService.class).create();
		add("now", "0");
		add("later", "600");

		assertEquals(1, shown().size());
		Notification n = shown().get(0);
		assertEquals("ticker now", n.tickerText.toString());
		assertEquals("title now", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("now", text(n));
		assertEquals(R.drawable.icon, n.icon);
		assertEquals("org.sevenstar.kingofwar.HelloCpp",
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Only the 600-second entry is queued. Its saved due time changes on every run, so only
		// the prefix is checked.
		assertTrue(file.read("NormalOfflineNodify").startsWith("ticker later:title later:later:0:"));
	}

	@Test
	public void otherAppsCannotSchedule() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		Robolectric.buildService(NormalNodifyService.class).create();
		// Sent from another package's context, the add is dropped and nothing is shown.
		add(app.createPackageContext(other.packageName, 0), "now", "0");

		assertEquals(0, shown().size());
	}

	@Test
	public void timeTickFiresDueAndKeepsTheRest() throws Exception {
		Robolectric.buildService(NormalNodifyService.class).create();
		add("soon", "1");
		add("later", "600");
		assertEquals(0, shown().size());

		// Waits just past the one-second delay so that the next tick finds the entry due.
		Thread.sleep(1100);
		tick();
		assertEquals(1, shown().size());
		assertEquals("soon", text(shown().get(0)));
		String saved = file.read("NormalOfflineNodify");
		// The fired entry leaves the saved queue and the 600-second entry stays.
		assertTrue(saved, saved.startsWith("ticker later:") && !saved.contains("soon"));
	}

	@Test
	public void shortContentClearsQueueAndShown() throws Exception {
		Robolectric.buildService(NormalNodifyService.class).create();
		add("now", "0");
		add("later", "600");
		// Content this short clears both the queued and the shown notifications instead of adding
		// one.
		add("x", "0");

		assertEquals(0, shown().size());
		// After the next tick, the saved queue is written back empty.
		tick();
		assertEquals("", file.read("NormalOfflineNodify"));
	}

	@Test
	public void createReloadsSavedQueue() throws Exception {
		long now = System.currentTimeMillis();
		// Fields are split by ':' and entries by ';', and the last field is the due time in
		// milliseconds: one entry is a second overdue, the other ten minutes ahead.
		file.save("NormalOfflineNodify", "a:b:past:0:" + (now - 1000) + ";c:d:future:0:" + (now + 600000) + ";");
		Robolectric.buildService(NormalNodifyService.class).create();

		// Creating the service reloads the file and shows the overdue entry at once.
		assertEquals(1, shown().size());
		assertEquals("past", text(shown().get(0)));
		tick();
		// Only the future entry remains, written back in the same format.
		assertEquals("c:d:future:0:" + (now + 600000) + ";", file.read("NormalOfflineNodify"));
	}
}
