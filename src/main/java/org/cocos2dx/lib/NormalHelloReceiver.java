package org.cocos2dx.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NormalHelloReceiver extends BroadcastReceiver {
	class NodifyData {
		public String tickertext = new String();
		public String title = new String();
		public String content = new String();
		public long completeTime = 0;
	}

	private static String fileFix = "Normal";

	private FileService file = null;

	@SuppressLint("UseValueOf")
	public void LoadOfflineNodify(Context context) {
		try {
			key = 0;
			nodifylist.clear();
			FileService fileLoad = new FileService(context);
			if (fileLoad != null) {
				String s = fileLoad.read(fileFix + "OfflineNodify");
				String[] a = s.split(";");
				for (int i = 0; i < a.length; i++) {
					String[] b = a[i].split(":");
					String tickertext = b[0].replace('\u0001', ':').replace('\u0002', ';');
					String title = b[1].replace('\u0001', ':').replace('\u0002', ';');
					String content = b[2].replace('\u0001', ':').replace('\u0002', ';');
					String subscribeName = b[3];
					String completeTime = b[4];

					NodifyData data = new NodifyData();
					data.tickertext = tickertext;
					data.title = title;
					data.content = content;
					data.completeTime = new Long(completeTime);
					if (data.completeTime > System.currentTimeMillis()) {
						nodifylist.put(key, data);
						key++;
					} else {
						NormalNodifyService.showNotification(R.drawable.icon,
								data.tickertext, data.title, data.content,
								data.completeTime);
					}
				}
				Log.i("Nodify7c", "LoadOfflineNodify : " + s);
			}
		} catch (Exception e) {
			Log.i("Nodify7c", "LoadOfflineNodify : " + e.getMessage());
		} finally {
		}
	}

	public void SaveOfflineNodify(Context context) {
		try {
			FileService fileSave = new FileService(context);
			if (fileSave != null) {
				String s = new String();
				Iterator<Map.Entry<Integer, NodifyData>> it = nodifylist.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, NodifyData> entry = it.next();
					NodifyData data = entry.getValue();
					s += String.valueOf(data.tickertext).replace(':', '\u0001').replace(';', '\u0002');
					s += ":";
					s += String.valueOf(data.title).replace(':', '\u0001').replace(';', '\u0002');
					s += ":";
					s += String.valueOf(data.content).replace(':', '\u0001').replace(';', '\u0002');
					s += ":";
					s += String.valueOf(0);
					s += ":";
					s += String.valueOf(data.completeTime);
					s += ";";
				}
				fileSave.save(fileFix + "OfflineNodify", s);
				Log.i("Nodify7c", "SaveOfflineNodify : " + s);
			}
		} catch (Exception e) {
			Log.i("Nodify7c", "SaveOfflineNodify : " + e.getMessage());
		} finally {
		}
	}

	private Map<Integer, NodifyData> nodifylist = new HashMap<Integer, NodifyData>();
	private int key = 0;

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.i("Nodify7c", "onReceive !!!");
		try {
			if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
				file = new FileService(context);
				String s = file.read(fileFix + "NodifyServiceState");
				if (s.length() > 0) {
					Intent localSvc = new Intent(fileFix + "NodifyService");
					localSvc.setPackage(context.getPackageName());
					localSvc.putExtra("pMessage", s);
					localSvc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startService(localSvc);
				}
				Log.i("Nodify7c", "ACTION_BOOT_COMPLETED !!!");
			}
			if (intent.getAction().equals("AddFszbNodify")) {
				String tickertext = intent.getExtras().getString("ticker");
				String title = intent.getExtras().getString("title");
				String content = intent.getExtras().getString("content");
				String delay = intent.getExtras().getString("delay");
				if (content.length() > 1) {

					long nDelay = Integer.valueOf(delay).intValue() * 1000L;
					long nowTime = System.currentTimeMillis();
					long completeTime = nowTime + nDelay;

					NodifyData data = new NodifyData();
					data.tickertext = tickertext;
					data.title = title;
					data.content = content;
					data.completeTime = completeTime;

					Log.i("Nodify7c", "now time :" + String.valueOf(nowTime));
					Log.i("Nodify7c", "complete time :"
							+ String.valueOf(completeTime));

					if (data.completeTime > nowTime) {
						nodifylist.put(key, data);
						key++;
						SaveOfflineNodify(context);
					} else {
						NormalNodifyService.showNotification(R.drawable.icon,
								data.tickertext, data.title, data.content,
								data.completeTime);
					}
					Log.i("Nodify7c", "AddFszbNodify :" + content);
				} else {
					key = 0;
					nodifylist.clear();
					Log.i("Nodify7c", "clear !!!");
					NormalNodifyService.clearNotification();
				}
			}
			if (intent.getAction().equals("android.intent.action.TIME_TICK")) {
				Log.i("Nodify7c", "onTimer !!!");
				Iterator<Map.Entry<Integer, NodifyData>> it = nodifylist.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<Integer, NodifyData> entry = it.next();
					NodifyData data = entry.getValue();
					if (data.completeTime <= System.currentTimeMillis()) {
						Log.i("Nodify7c", "showNotification !!!");
						NormalNodifyService.showNotification(R.drawable.icon,
								data.tickertext, data.title, data.content,
								data.completeTime);
						it.remove();

					}
				}
				SaveOfflineNodify(context);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
