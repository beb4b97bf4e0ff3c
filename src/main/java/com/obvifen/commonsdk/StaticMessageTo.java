/*
 * Reports game statistics through UtilMessage.send, which adds the shared ids and posts each
 * report in the background. Statistics cover device activation with its Android ID, login, and
 * role and server events. Getinstance(Context) must run first, because the no-argument form only
 * returns the instance made last and gives null before that.
 */
package com.obvifen.commonsdk;

import android.content.Context;
import android.provider.Settings;

/**
 * The game's statistics: activation, login and role events.
 */
public class StaticMessageTo {
	private static StaticMessageTo instance;
	private final Context context;

	private StaticMessageTo(Context context) {
		// Keeps the application context, so the reporter holds no activity after that activity
		// ends.
		this.context = context.getApplicationContext();
	}

	public static synchronized StaticMessageTo Getinstance(Context context) {
		// Each call builds a new instance and replaces the previous one.
		instance = new StaticMessageTo(context);
		return instance;
	}

	public static synchronized StaticMessageTo Getinstance() {
		return instance;
	}

	/** Reports this device starting the game. */
	public void DoAdsActivateRequest() {
		// Sends the device's ANDROID_ID under the key device.
		UtilMessage.send(context, "activate", "device",
				Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public void DoLogin() {
		UtilMessage.send(context, "login");
	}

	public void DoComStatis(String type, String roleId, String roleName, String serverId, String serverName, String level) {
		// A null argument is left out of the report, because send skips any pair whose value is
		// null.
		UtilMessage.send(context, "statis", "type", type, "roleid", roleId, "rolename", roleName,
				"serverid", serverId, "servername", serverName, "level", level);
	}
}
