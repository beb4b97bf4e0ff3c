/*
 * Sets out what a channel SDK bridge must provide to the game. GameActivity forwards its lifecycle
 * events and activity results through the _Qdon hooks. The game's scripts use the other methods
 * for login, payment, statistics and dialogs. Most lifecycle hooks have empty defaults, so a
 * subclass overrides only the ones it needs.
 */
package com.obvifen.x3dgame.lib;

import android.app.Activity;
import android.content.Intent;

import com.obvifen.platform.PlatformConfig;

/**
 * What the game's scripts call on a channel's SDK bridge. The lifecycle hooks do nothing unless a
 * channel needs them; the channel id is this build's.
 */
public abstract class IQdSDKAbstract {

	public abstract void _Qdinit(Activity context);

	public abstract void _Qdexit();

	public abstract boolean _QdisSdkQuit();

	public abstract void _QddoSdkQuit(Runnable run);

	public void _QdonStart() {
	}

	public void _QdonStop() {
	}

	public void _QdonRestart() {
	}

	public void _QdonResume() {
	}

	public void _QdonPause() {
	}

	public void _QdonNewIntent(Intent intent) {
	}

	/**
	 * Unlike the other lifecycle hooks, this one has no default, so every bridge must decide what
	 * to release when GameActivity is destroyed.
	 */
	public abstract void _QdonDestory();

	/**
	 * GameActivity calls this only for request codes that are not the image picker's.
	 */
	public void _QdonActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public abstract void _QdopenLogin();

	public abstract void _Qdlogout(String username);

	public abstract void _Qdlogin(String username, String password, String stringParam, Object objParam);

	public abstract int _QdgetLoginState(String username);

	public abstract String _QdgetError(String username);

	public String _QdgetChannelId() {
		// The id comes from the build's PlatformConfig, so every subclass returns the same value
		// unless it overrides this method.
		return PlatformConfig.ChanelID;
	}

	public abstract String _QdgetPlatformAppId();

	public abstract void _QdSendStatistic(int type, String msg);

	public abstract void _QdopenUserPanel();

	public abstract void _QdopenPay(int chargeId, int amount, int price, int pid, int sid, int rid,
			String platformUserId, String platformUserName, String serverName, String moneyName,
			float exchange, String roleName, String extra, String ext1, String ext2, String ext3);

	public abstract void _QdplayAnimation();

	public abstract void _QdsetUserInfo(int pid, int sid, int rid, String platformUserId, String platformUserName,
			String serverName, String roleName, int roleLevel, String extraInfo);

	public abstract void _QdshowDialog(String pTitle, String pMessage);
}
