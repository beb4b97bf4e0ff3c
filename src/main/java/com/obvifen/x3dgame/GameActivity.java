/*
 * Hosts the Unity player as the whole content view and connects the channel SDK bridge to the
 * activity lifecycle. onCreate must create the bridge through PlatformInterfaceManager before any
 * other callback runs, since every later hook calls mSdk. Events that bring the activity up are
 * passed on after super, and events that take it down are passed on before super. Activity results
 * are split by request code between the image picker and the bridge. Permission results go to
 * PermissionCallback.
 */
package com.obvifen.x3dgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvifen.x3dgame.lib.IQdSDKAbstract;
import com.obvifen.x3dgame.lib.ImagePickerHelper;
import com.obvifen.x3dgame.lib.PermissionCallback;
import com.obvifen.x3dgame.lib.PermissionHelper;
import com.obvifen.x3dgame.lib.PlatformInterfaceManager;
import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: shows the Unity player, sets up the helpers and the channel's SDK bridge,
 * and hands the bridge its lifecycle and results.
 */
public class GameActivity extends Activity {
	private UnityPlayer mUnityPlayer;
	private IQdSDKAbstract mSdk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUnityPlayer = new UnityPlayer(this);
		// The Unity player is the entire content view, so no other layout sits under it.
		setContentView(mUnityPlayer);
		ImagePickerHelper.init(this);
		PermissionHelper.init(this);
		// The manager keeps this same object, so scripts that reach the bridge through GetSdk talk
		// to the instance this activity drives.
		mSdk = PlatformInterfaceManager.Instance().Init(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSdk._QdonStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSdk._QdonRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSdk._QdonResume();
	}

	@Override
	protected void onPause() {
		// The bridge hears about the pause before the activity's own handling runs.
		mSdk._QdonPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mSdk._QdonStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mSdk._QdonDestory();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mSdk._QdonNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the picker's two request codes go to ImagePickerHelper; any other code reaches the
		// bridge, including codes a channel SDK started.
		if (requestCode == ImagePickerHelper.INTENT_TAKE_PICTURE || requestCode == ImagePickerHelper.INTENT_GET_PHOTO) {
			ImagePickerHelper.onPickFinish(requestCode, resultCode, data);
		} else {
			mSdk._QdonActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Permission answers go only to PermissionCallback; the bridge never receives them.
		PermissionCallback.getPermissions(this, requestCode, permissions, grantResults);
	}
}
