/*
 * Runs the NodifyServer script as a separate Java process on a free port and feeds it one
 * notification line. It then starts NormalNodifyService with pMessage host:port:name and checks
 * three things: the server saw the login, the service showed the pushed text, and the service
 * saved pMessage as its state.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The service's thread never ends: surefire gives this class a JVM of its own,
// and the stand-in server runs with its input open until that JVM ends.
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void serviceLogsInAndShowsPushedNotification() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a free port number to hand to the
		// server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the running JVM's own java launcher, which can run a single .java file as source.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process server = new ProcessBuilder(java, "stubs/server/NodifyServer.java", String.valueOf(port))
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The test never stops the server itself, so this hook ends it when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader printed = new BufferedReader(
				new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// Waits until the server is listening before the service is started.
		assertEquals("listening " + port, printed.readLine());
		// This is the content:when line that the server sends to its first client, written now so
		// it is ready when the login arrives.
		server.getOutputStream().write("城池被攻击:0\n".getBytes(StandardCharsets.UTF_8));
		server.getOutputStream().flush();

		String pMessage = "127.0.0.1:" + port + ":玩家一";
		Intent intent = new Intent("NormalNodifyService").putExtra("pMessage", pMessage);
		// startCommand passes the intent with pMessage to the service, which connects on its own
		// thread.
		Robolectric.buildService(NormalNodifyService.class, intent).create().startCommand(0, 1);

		// The server decodes the name from the login packet and prints it.
		assertEquals("login 玩家一", printed.readLine());
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// The notification comes from the service's thread, so this polls up to 100 times at 100
		// ms, about ten seconds in all.
		for (int i = 0; i < 100 && shown.isEmpty(); i++) {
			Thread.sleep(100);
			shown = shadowOf(manager).getAllNotifications();
		}
		// Only the text before the colon is shown.
		assertEquals("城池被攻击", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		// The service saved its pMessage under NormalNodifyServiceState, the same name BootTest
		// uses to restart it.
		assertEquals(pMessage, new FileService(app).read("NormalNodifyServiceState"));
	}
}
