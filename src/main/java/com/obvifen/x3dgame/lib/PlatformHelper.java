package com.obvifen.x3dgame.lib;

import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tells the game (GameMain) about logins and logouts. A login result is one line of fields
 * separated by "|": state, message, user name, ext, then the key/value pairs, key first.
 */
public class PlatformHelper {

	public static void loginResult(int state, String msg, String uname, String ext, String[] keyValues) {
		List<String> fields = new ArrayList<String>(Arrays.asList(String.valueOf(state), msg, uname, ext));
		fields.addAll(Arrays.asList(keyValues));
		UnityPlayer.UnitySendMessage("GameMain", "LoginResult", TextUtils.join("|", fields));
	}

	public static void logoutCallback() {
		UnityPlayer.UnitySendMessage("GameMain", "LogoutCallback", "");
	}
}
