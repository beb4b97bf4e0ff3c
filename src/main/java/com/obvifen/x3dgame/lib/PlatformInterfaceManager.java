package com.obvifen.x3dgame.lib;

import android.app.Activity;

import com.obvifen.platform.PlatformSdk;
import com.unity3d.player.UnityPlayer;

/**
 * Holds the channel's SDK bridge made for the game's activity and hands it to the game's scripts.
 */
public class PlatformInterfaceManager {
	private static final PlatformInterfaceManager INSTANCE = new PlatformInterfaceManager();
	private IQdSDKAbstract sdk;

	public static PlatformInterfaceManager Instance() {
		return INSTANCE;
	}

	public IQdSDKAbstract Init(Activity activity) {
		sdk = new PlatformSdk(activity);
		return sdk;
	}

	public IQdSDKAbstract GetSdk() {
		return sdk;
	}

	/** Calls GameMain's function with the parameter. */
	public void CallScriptFunc(String func, String param) {
		UnityPlayer.UnitySendMessage("GameMain", func, param);
	}
}
