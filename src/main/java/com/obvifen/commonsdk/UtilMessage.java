package com.obvifen.commonsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ids every statistics report carries, and the sending of reports: in order, off the main
 * thread, to the address in the manifest meta-data "CommonSDK_StatUrl".
 */
public class UtilMessage {
	private static final String TAG = "UtilMessage";
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
	private static final OkHttpClient CLIENT = new OkHttpClient();

	public static String Gameid = "";
	public static String Ditchid = "";
	public static String Uid = "";

	public static void updateUid(String uid) {
		Uid = uid;
	}

	/**
	 * Sends the report with the given name and key/value pairs (a null value is left out), plus
	 * the game, channel and user ids as they are now.
	 */
	static void send(Context context, final String report, String... keyValues) {
		final FormBody.Builder form = new FormBody.Builder()
				.add("gameid", Gameid).add("ditchid", Ditchid).add("uid", Uid);
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			if (keyValues[i + 1] != null) {
				form.add(keyValues[i], keyValues[i + 1]);
			}
		}
		final String url = statUrl(context) + report;
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				Request request = new Request.Builder().url(url).post(form.build()).build();
				try (Response response = CLIENT.newCall(request).execute()) {
					Log.i(TAG, report + " -> " + response.code());
				} catch (IOException e) {
					Log.e(TAG, report + " not sent", e);
				}
			}
		});
	}

	private static String statUrl(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("CommonSDK_StatUrl");
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
