/*
 * Background service that polls a server over TCP and turns its replies into system notifications.
 * onStart takes a "host:port:name" setting from the "pMessage" extra, or else from the saved state
 * file, then starts a worker thread whose run loop connects, sends a fixed request, reads a
 * fixed-size reply and shows its text. onCreate stores the instance in a static field that the
 * static showNotification and clearNotification need, registers a NormalHelloReceiver for timed
 * broadcasts and loads that receiver's saved entries. onDestroy stops the loop, unregisters the
 * receiver and closes the socket.
 */
package org.cocos2dx.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Date;

public class NormalNodifyService extends Service implements Runnable {
	/**
	 * The run loop continues only while this field holds the running thread, so setting it to null
	 * in onDestroy ends the loop at its next check.
	 */
	private volatile Thread mThread;
	private NormalHelloReceiver rec;
	private static Socket socket = null;
	private static String targetIpAddress = new String();
	private static int targetPort = 0;
	private static NetDataTypeTransform trans = new NetDataTypeTransform();
	private static String strName = new String();

	private static FileService file = null;
	/**
	 * Incremented before each notification so every notification gets its own id and does not
	 * replace an earlier one.
	 */
	private static int notification_id = 0;

	private static ComponentName componentName = null;
	/**
	 * Time of the last notification that used sound, vibration and LED, used to limit full alerts
	 * to one per 30 minutes; onStart resets it to 0.
	 */
	private static long lastRingTime = 0;
	private static long lastConnectTime = 0;
	/**
	 * Set in onCreate; before that the static notification methods throw on it and only log the
	 * exception.
	 */
	private static NormalNodifyService service;

	private static String fileFix = "Normal";

	/**
	 * Opens a fresh socket to the host and port parsed in onStart; the constructor blocks until
	 * connected or throws, which run catches and logs.
	 */
	private void connect() throws Exception {
		closeSocket();
		if (socket == null) {
			socket = new Socket(targetIpAddress, targetPort);
		}
	}

	private void sendMsg() throws Exception {
		// 101 bytes: a 2-byte total length, a type byte 0x01, a 2-byte length of 99 that excludes
		// the first field, two zero-filled 32-byte account fields and a 32-byte name field.
		int msgLen = 2 + 1 + 2 + 32 + 32 + 32;
		ByteBuffer bufferSend = ByteBuffer.allocate(msgLen);
		byte[] rLenbyte = trans.ShortToByteArray((short) msgLen);
		// 不含开头的长度字段
		byte[] Lenbyte = trans
				.ShortToByteArray((short) (msgLen - 2));
		byte[] byAccount = new byte[32];
		for (int i = 0; i < 32; i++) {
			byAccount[i] = 0;
		}
		byte[] byBindAccount = new byte[32];
		for (int i = 0; i < 32; i++) {
			byBindAccount[i] = 0;
		}
		bufferSend.put(rLenbyte);
		bufferSend.put((byte) 0x01);
		bufferSend.put(Lenbyte);
		bufferSend.put(byAccount);
		bufferSend.put(byBindAccount);
		byte[] byName = strName.getBytes("GB2312");
		// The name is encoded as GB2312 and cut to 32 bytes; a shorter name leaves the rest zero,
		// since allocate zero-fills, so a 10-byte name is followed by 22 zero bytes.
		bufferSend.put(byName, 0, Math.min(byName.length, 32));

		OutputStream out = socket.getOutputStream();
		out.write(bufferSend.array());
	}

	private String getNodify() throws Exception {
		// Reply layout: 1 byte, 4 bytes, a 4-byte length field, then 256 bytes of text, 265 bytes
		// in all.
		byte[] data = new byte[1 + 4 + 4 + 256];
		InputStream in = socket.getInputStream();
		int totalBytesRcvd = 0;
		int bytesRcvd = 0;
		// read may return fewer bytes than asked for, so this loops until all 265 arrive; if the
		// stream ends first, an empty string tells run there is nothing to show.
		while (totalBytesRcvd < data.length) {
			if ((bytesRcvd = in.read(data, totalBytesRcvd, data.length
					- totalBytesRcvd)) == -1) {
				return new String();
			}
			totalBytesRcvd += bytesRcvd;
		}

		byte[] byNodifyLen = new byte[4];
		System.arraycopy(data, 5, byNodifyLen, 0, 4);
		// The length field minus one is the text byte count; a field of 11 copies 10 bytes from
		// offset 9, and any result outside 1 to 256 yields an empty string.
		int nNodifyLen = trans.ByteArrayToInt(byNodifyLen) - 1;
		Log.i("Nodify7c", "nNodifyLen : " + String.valueOf(nNodifyLen));
		byte[] byNodify = new byte[0];
		if (nNodifyLen > 0 && nNodifyLen <= 256) {
			byNodify = new byte[nNodifyLen];
			System.arraycopy(data, 1 + 4 + 4, byNodify, 0, nNodifyLen);
		}
		return new String(byNodify, "gb2312");
	}

	private void closeSocket() throws Exception {
		if (socket != null) {
			if (!socket.isClosed()) {
				socket.close();
				socket = null;
			}
		}
	}

	public boolean havePackage(String name) {
		try {
			getPackageManager().getPackageInfo(name, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void clearNotification() {
		try {
			NotificationManager notificationManager = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.cancelAll();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
	}

	public static void showNotification(int nIconId, String strTicker,
			String strTitle, String strText, long nWhen) {
		try {
			notification_id++;
			NotificationManager notificationManager = (NotificationManager) service
					.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification;
			if (nWhen == 0) {
				notification = new Notification(nIconId, strTicker,
						System.currentTimeMillis());
			} else {
				notification = new Notification(nIconId, strTicker, nWhen);
			}
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			// Full defaults with a green LED are used only when more than 1,800,000 ms have passed
			// since the last full alert and the local hour is 8 through 22; a notification ten
			// minutes after a full one gets lights only.
			if ((System.currentTimeMillis() - lastRingTime) > 30 * 60 * 1000
					&& (curDate.getHours() >= 8 && curDate.getHours() < 23)) {
				notification.defaults = Notification.DEFAULT_ALL;
				notification.ledARGB = Color.GREEN;
				notification.ledOnMS = 300; // 闪光时间，毫秒
				notification.ledOffMS = 1000;
				lastRingTime = System.currentTimeMillis();
			} else {
				notification.defaults |= Notification.DEFAULT_LIGHTS;
			}
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			Intent notificationIntent = new Intent(service,
					Cocos2dxActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Replaces the class target set in the constructor, so a tap opens the activity named
			// in componentName.
			notificationIntent.setComponent(componentName);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT means all notifications share one
			// PendingIntent, updated on each call.
			PendingIntent pt = PendingIntent.getActivity(service, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(service, strTitle, strText, pt);
			notificationManager.notify(notification_id, notification);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

		}
	}

	public void run() {
		while (mThread == Thread.currentThread()) {
			try {
				long curTime = System.currentTimeMillis();
				// When a connection time is recorded and more than 10 minutes have passed since
				// it, the loop only sleeps and checks again without connecting; onStart clears
				// this by resetting lastConnectTime to 0.
				if (NormalNodifyService.lastConnectTime > 0
						&& (curTime - NormalNodifyService.lastConnectTime) > 10 * 60 * 1000) {
					Thread.sleep(1000 * 3);
					continue;
				}
				NormalNodifyService.lastConnectTime = curTime;
				Log.i("Nodify7c", "NormalNodifyService run");
				Log.i("Nodify7c", "NormalNodifyService connect");
				connect();
				Log.i("Nodify7c", "NormalNodifyService sendMsg");
				sendMsg();
				Log.i("Nodify7c", "NormalNodifyService recv !!!");
				String strNodify = getNodify();

				if (strNodify.length() > 0) {
					Log.i("Nodify7c", "NormalNodifyService recv :" + strNodify);
					// The text is expected as "message:time"; without a second part, s[1] throws
					// and the catch below logs it.
					String[] s = strNodify.split(":");
					Log.i("Nodify7c", "NormalNodifyService recv :" + s[0]);
					Log.i("Nodify7c", "NormalNodifyService recv :" + s[1]);
					showNotification(R.drawable.icon, "\u0368\u05aa", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd",
							s[0], Long.valueOf(s[1]));
				}

				Thread.sleep(1000 * 3);

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("Nodify7c", e.getMessage());
			} finally {
				Log.i("Nodify7c", "run finally");
			}
		}
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			super.onCreate();
			// Assigned first, so showNotification works while LoadOfflineNodify below shows
			// entries whose time has already passed.
			service = this;
			file = new FileService(this);
			componentName = new ComponentName(
					"org.sevenstar.kingofwar",
					"org.sevenstar.kingofwar.HelloCpp");
			setForeground(true);

			IntentFilter mIntentFilter = new IntentFilter();
			// 时间变化
			mIntentFilter.addAction("android.intent.action.TIME_TICK");
			// 后台推送
			mIntentFilter.addAction("AddFszbNodify");
			// 注册广播
			rec = new NormalHelloReceiver();
			// Only senders holding this permission can deliver the two actions to the receiver.
			registerReceiver(rec, mIntentFilter, "org.cocos2dx.lib.permission.NODIFY", null);

			if (rec != null) {
				// 离线加载
				rec.LoadOfflineNodify(this);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Nodify7c", e.getMessage());
		} finally {
			Log.i("Nodify7c", "onCreate finally");
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Closing the socket afterwards makes a read blocked in getNodify throw, so the loop
			// reaches its exit check.
			mThread = null;
			unregisterReceiver(rec);
			closeSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		try {
			NormalNodifyService.lastConnectTime = 0;
			NormalNodifyService.lastRingTime = 0;

			String s = null;
			// A new "pMessage" value is saved and then read back; otherwise the saved value is
			// used. If file is null, s stays null, split throws, and the thread is not started.
			if (intent != null) {
				s = intent.getExtras().getString("pMessage");
				if (s != null) {
					if (file != null) {
						file.save(fileFix + "NodifyServiceState", s);
						s = file.read(fileFix + "NodifyServiceState");
						Log.i("Nodify7c", s);
					}
				} else {
					if (file != null) {
						s = file.read(fileFix + "NodifyServiceState");
						Log.i("Nodify7c", s);
					}
				}
			} else {
				if (file != null) {
					s = file.read(fileFix + "NodifyServiceState");
					Log.i("Nodify7c", s);
				}
			}
			// For "host:9000:player" this gives host "host", port 9000 and name "player"; fewer
			// than three parts throws before the thread starts.
			String[] a = s.split(":");
			targetIpAddress = a[0];
			targetPort = Integer.valueOf(a[1]);
			strName = a[2];

			Log.i("Nodify7c", "NormalNodifyService onStart ");

			// The thread is created once and started only when not already running, so repeated
			// starts only refresh the target settings.
			if (mThread == null) {
				mThread = new Thread(this);
			}
			if (mThread.isAlive() == false) {
				mThread.start();
			}
			super.onStart(intent, startId);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Nodify7c", e.getMessage());
		} finally {
			Log.i("Nodify7c", "onStart finally");
		}
	}
}
