/*
 * Handles the result of a single-permission request and turns it into stored state or a settings
 * dialog. getPermissions takes one of the request-code constants with the grant results, reads
 * only the first result, and passes it on with the matching Manifest permission name. A grant
 * writes "NO" under the permission's preference key, which later makes
 * PermissionHelper.checkPermissions skip its dialog. A denial after which Android no longer shows
 * a rationale opens a dialog that leads to the app settings. PermissionHelper also calls
 * getPermissions with granted results it builds itself, and permissionMap gives the request code
 * for a permission name.
 */
package com.obvifen.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionCallback {
	
	/**
	 * These values are used both as the request codes given to requestPermissions and as the
	 * switch keys in getPermissions; permissionMap returns them.
	 */
	public static final int CAMERA = 1;
	public static final int READ_PHONE_STATE = 2;
	public static final int RECORD_AUDIO = 3;
	public static final int WRITE_EXTERNAL_STORAGE = 4;
	public static final int READ_EXTERNAL_STORAGE = 5;
	
	private static final String TAG = "Permissions";

	/**
	 * Each request asks for exactly one permission, so only grantResults[0] is read.
	 */
	static public void getPermissions(
			Context sContext, int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "getPermissionsResult requestCode = " + requestCode);
		
		// Android delivers an empty results array when a request is interrupted; that case is only
		// logged.
		if (grantResults == null || grantResults.length == 0) {
			Log.i(TAG, "grantResults == null");		
		} else {			
			// READ_PHONE_STATE and any unknown code go to default, where nothing happens.
			switch(requestCode) {
			case PermissionCallback.CAMERA:
				dealWithSingleCallback(
						sContext, Manifest.permission.CAMERA,
						grantResults[0]);
				break;
			case PermissionCallback.RECORD_AUDIO:
				dealWithSingleCallback(
						sContext, Manifest.permission.RECORD_AUDIO,
						grantResults[0]);
				break;
			
			case PermissionCallback.WRITE_EXTERNAL_STORAGE:
				dealWithSingleCallback(
						sContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
						grantResults[0]);
				break;
			case PermissionCallback.READ_EXTERNAL_STORAGE:
				dealWithSingleCallback(
						sContext, Manifest.permission.READ_EXTERNAL_STORAGE,
						grantResults[0]);
			default:
				break;
			}
		}
	}
	
	/**
	 * Chains two requests: once the current permission is granted, the next one is requested with
	 * an explanatory dialog or silently, depending on muteNextPermission. After a denial, either
	 * the settings alert is shown or the current permission is asked again with the denied texts.
	 * The length check on nextPermission keeps substring(8) in range.
	 */
	@SuppressWarnings("unused")
	static private void dealWithBatchCallback(Context sContext,
			String currentPermission, String nextPermission, 
			int currentCode, int nextCode,
			int resultCode, boolean muteNextPermission) {
		//android.permission.XX
		String _currentPermission = currentPermission.substring(8);
			
		if (resultCode == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, _currentPermission + " granted or granted once");
			PermissionHelper.setPreferenceStatus(
					sContext, _currentPermission, false);
			if (nextPermission != null && nextPermission.length() > 8) {
				String _nextPermission = nextPermission.substring(8);
				if (!muteNextPermission) {
					PermissionHelper.checkPermissions(
							sContext, nextPermission,
							sContext.getString(X3DResUtil.getStringId(sContext, _nextPermission + ".title")),
							sContext.getString(X3DResUtil.getStringId(sContext, _nextPermission + ".desc")),
							nextCode, _nextPermission);
				} else {
					PermissionHelper.checkPermissionsMute(
							sContext, nextPermission, nextCode);
				}
			}
		} else {
			// After a denial, Android reports no rationale when the user chose not to be asked
			// again, so the app settings are the only way left to grant it.
			if (!((Activity) sContext).shouldShowRequestPermissionRationale(currentPermission)) {
				//	show alert dialog for all denied
				Log.e(TAG, _currentPermission + " denied");
				showAlertDialog(sContext);
			} else {
				PermissionHelper.checkPermissions(
						sContext, currentPermission,
						sContext.getString(X3DResUtil.getStringId(sContext, "permission.denied.title")),
						sContext.getString(X3DResUtil.getStringId(sContext, "permission.denied.desc")),
						currentCode, _currentPermission);
			}
		}		
	}
	
	static private void dealWithSingleCallback(Context sContext,
			String currentPermission, int resultCode) {
		//android.permission.XX
		String _currentPermission = currentPermission.substring(8);
		
		if (resultCode == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, _currentPermission + " granted or granted once");
			// Writing "NO" makes getPreferenceStatus return false, so later checkPermissions calls
			// report a granted result instead of showing the explanation dialog again.
			PermissionHelper.setPreferenceStatus(
					sContext, _currentPermission, false);
		} else {
			// A denial that still allows a rationale is left alone here, so the permission can be
			// asked for again later.
			if (!((Activity) sContext).shouldShowRequestPermissionRationale(currentPermission)) {
				Log.e(TAG, _currentPermission + " denied");
				PermissionHelper.permissionDenied(
						sContext, _currentPermission,
						sContext.getString(X3DResUtil.getStringId(sContext, _currentPermission + ".denied")),
						true);
			}
		}		
	}
	
	static private void showAlertDialog(Context context) {
		// readPreferences returns "" for a missing key, so the sign flag is true only when "0" has
		// been stored under "count_items".
		String update = PermissionHelper.readPreferences(
				context, "count_items");
		
		Log.i(TAG, "count_items is " + update);
		
		if (update.equals("0")) {
			PermissionHelper.permissionDenied(
					context, "all_items", 
					context.getString(X3DResUtil.getStringId(context, "permission.denied.alert")), 
					true);
		} else {
			PermissionHelper.permissionDenied(
					context, "all_items", 
					context.getString(X3DResUtil.getStringId(context, "permission.denied.alert")), 
					false);
		}
	}
	
	/**map permission string to callback code.
	 * add more here if necessary.
	 * 
	 * @param permissionName
	 * @return callback code, or -1 for an unknown permission
	 */
	static public int permissionMap(String permissionName) {
		// Names not handled below, such as any permission outside these five, yield -1.
		int result = -1;
		
		if (Manifest.permission.READ_PHONE_STATE.equals(permissionName)) {
			result = PermissionCallback.READ_PHONE_STATE;
		}
		else if (Manifest.permission.CAMERA.equals(permissionName)) {
			result = PermissionCallback.CAMERA;
		}		
		else if (Manifest.permission.RECORD_AUDIO.equals(permissionName)) {
			result = PermissionCallback.RECORD_AUDIO;
		}
		else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionName)) {
			result = PermissionCallback.WRITE_EXTERNAL_STORAGE;
		}
		else if(Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissionName)) {
			result = PermissionCallback.READ_EXTERNAL_STORAGE;
		}
		
		return result;
	}	
}
