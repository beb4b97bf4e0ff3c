package com.obvifen.x3dgame.lib;

import com.unity3d.player.UnityPlayer;

/**
 * Paths shared with the Unity side.
 */
public class Unity3DHelper {

	/**
	 * The app's external cache folder, which Unity reads as its temporary cache path.
	 */
	public static String getSdcardCachePath() {
		return UnityPlayer.currentActivity.getExternalCacheDir().getAbsolutePath();
	}
}
