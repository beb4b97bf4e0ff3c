/*
 * Requests Android runtime permissions behind a confirmation dialog and keeps a per-permission
 * flag in the "PermissionDialog" shared preferences. checkPermissions reads that flag, which the
 * first read sets to "YES"; it shows the explanation dialog only when the permission is missing
 * and the flag still allows asking. Otherwise it hands PermissionCallback.getPermissions a made-up
 * granted result. getPermissionStatus returns the current status and can start a new request when
 * Android would show a rationale. permissionDenied offers the app's settings page, and every
 * request path does nothing below API level 23, where permissions are granted at install time.
 */
package com.obvifen.x3dgame.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

public class PermissionHelper {
	private static final String TAG = "Permissions";
	private static Context sContext;
	
	public static void init(Context context) {
	}
	
	/**
	 * Returns "" when the item was never written.
	 */
	public static String readPreferences(Context context, String item) {
		SharedPreferences preference =
				context.getApplicationContext().getSharedPreferences("PermissionDialog",
						Context.MODE_PRIVATE);
		
		return preference.getString(item, "");
	}
	
	public static void writePreferences(Context context, String item, String value) {
		SharedPreferences sharedPre =
				context.getApplicationContext().getSharedPreferences("PermissionDialog",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPre.edit();
		editor.putString(item, value);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}

    /**
     * Returns true for a missing or empty entry, which it also marks "YES" as a side effect, and
     * for "YES" with surrounding whitespace ignored. Any other value, such as "NO" written after a
     * grant, returns false.
     */
    public static boolean getPreferenceStatus(
    		Context context, final String item) {
    	boolean status = true;
    	
    	SharedPreferences sharedPre =
    			context.getApplicationContext().getSharedPreferences("PermissionDialog",
    					Context.MODE_PRIVATE);
    	String getInfo = sharedPre.getString(item, "");

    	if (getInfo == null || getInfo.equals("")) {
    		// mark status ASKED
    		SharedPreferences.Editor editor = sharedPre.edit();
    		editor.putString(item, "YES");
    		editor.commit();        		
        } else if (!getInfo.trim().equals("YES")) {        	
        	status = false;
        }
    	
    	return status;
    }
    
    public static void setPreferenceStatus(
    		Context context, final String item, final boolean isOn) {
    	SharedPreferences sharedPre =
    			context.getApplicationContext().getSharedPreferences("PermissionDialog",
    					Context.MODE_PRIVATE);

    	// get and mark the new status
    	SharedPreferences.Editor editor = sharedPre.edit();
    	if (isOn) {
    		editor.putString(item, "YES");
    		editor.commit();
    	} else {
    		editor.putString(item, "NO");
    		editor.commit();
    	}
    }
    
    /**
     * The system request starts only from the listener's callback passed to ConfirmDialog, using
     * callback as the request code; below API level 23 nothing is shown.
     */
    static public void getPermissions(
    		Context mContext, final String permissionName,
    		String title, String content, final int callback) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	Log.i(TAG, "get " + permissionName + " dialog begins");

			X3DListener informListener = new X3DListener() {
				@Override
				public void x3dCallback() {
					Log.i(TAG, "will start requiring " + permissionName);
					((Activity) mContext).requestPermissions(
	        				new String[] {permissionName}, callback);
				}								
			};
			
			ConfirmDialog.start(
					mContext, informListener, title, content);
    	}
    }
    
    /**check permisssion with dialog.
     * if permission not granted, start dialog.
     * if it is granted, call PermissionCallback.getPermissions directly
     * @param mContext
     * @param permissionName
     * @param title
     * @param content
     * @param callback
     * @param code
     */
    static public void checkPermissions(
    		Context mContext, String permissionName,
    		String title, String content,  int callback, String code) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	int ret = mContext.checkSelfPermission(permissionName);

	    	Log.e(TAG, "Check " + permissionName + " result: " + ret);

	    	// Besides answering, this marks a permission that was never seen as asked by storing
	    	// "YES".
	    	boolean canAsk = getPreferenceStatus(mContext, code);
	    	
	    	// A granted permission, or one whose flag no longer allows asking, goes to the else
	    	// branch and is reported as granted.
	    	if (ret != PackageManager.PERMISSION_GRANTED && canAsk)
	    	{
	    		Log.i(TAG, permissionName + " is not granted: start requiring");

	    		getPermissions(mContext, permissionName,
	    				title, content, callback);
	    	} else {
	    		// faked result
	    		// permission not granted but user once canceled
	    		// will go into this call back function
	    		int[] grantResults = {
	    				PackageManager.PERMISSION_GRANTED, 
	    				PackageManager.PERMISSION_GRANTED};
	    		// PermissionCallback.getPermissions does not read the permissions array and reads
	    		// only the first grant result, so null and two entries are enough here.
	    		PermissionCallback.getPermissions(mContext,
	    				callback, null, grantResults);
	    	}
    	}
    }
    
    /**
     * Same as checkPermissions but without the explanation dialog or the stored flag: it asks the
     * system directly only when the permission is missing and Android would show a rationale, and
     * reports a made-up grant in every other case.
     */
    static public void checkPermissionsMute(
    		Context mContext, String permissionName,
    		int callback) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	int ret = mContext.checkSelfPermission(permissionName);

	    	Log.e(TAG, "Check " + permissionName + " result: " + ret);

	    	if (ret != PackageManager.PERMISSION_GRANTED) {
	    		Log.i(TAG, permissionName + " is not granted: start requiring");
	    		if (((Activity)mContext).shouldShowRequestPermissionRationale(permissionName)) {
		    		Log.i(TAG, "will start requiring " + permissionName);
		    		((Activity) mContext).requestPermissions(
		    				new String[] {permissionName}, callback);
		    		return;
	    		}
	    	}
	    	
	    	// faked result
    		// permission not granted but user once canceled
    		// will go into this call back function
	    	int[] grantResults = {
				PackageManager.PERMISSION_GRANTED, 
				PackageManager.PERMISSION_GRANTED};
			PermissionCallback.getPermissions(mContext,
					callback, null, grantResults);
    	}
    }
    
    /**
     * Returns the status as checked before any request starts, because the request itself is
     * answered asynchronously; below API level 23 it returns PERMISSION_GRANTED.
     */
    static public int getPermissionStatus(Context mContext,
    		String permissionName, boolean askIfNotGranted) {
    	int ret = PackageManager.PERMISSION_GRANTED;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    	ret = mContext.checkSelfPermission(permissionName);
	    	
	    	Log.i(TAG, "Check " + permissionName + " result: " + ret);
	    	
	    	if ((ret != PackageManager.PERMISSION_GRANTED) && askIfNotGranted) {
	    		Log.i(TAG, permissionName + " is negative");
	    		if (((Activity)mContext).shouldShowRequestPermissionRationale(permissionName)) {
		    		Log.i(TAG, "will start requiring " + permissionName);
		    		
		    		// permissionMap returns -1 for names it does not list, and that value is then
		    		// used as the request code.
		    		int callback = PermissionCallback.permissionMap(permissionName);
		    		String permission = permissionName.substring(8);
		    		
		    		// checkPermissions still consults the stored flag, so a permission already
		    		// marked "NO" is reported as granted here instead of being asked for.
		    		checkPermissions(mContext, permissionName,
		    				mContext.getString(X3DResUtil.getStringId(mContext, permission + ".title")),
		    				mContext.getString(X3DResUtil.getStringId(mContext, permission + ".desc")),
		    				callback, permission);	    		    		
	    		}
	    		else {
	    			Log.e(TAG, "will not start requiring " + permissionName +
	    					" since system said no");
	    		}
	    	}
    	}
    	
    	return ret;
    }
    
	/**
	 * The listener opens this app's system details page through a "package:" URI so the user can
	 * grant permissions by hand; showSign is passed through to ChoiceDialog.
	 */
	static public void permissionDenied(
			Context mContext, String title, String text, boolean showSign) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			X3DListener choiceListener = new X3DListener() {
				@Override
				public void x3dCallback() {
					String packageName = mContext.getPackageName();
					Uri packageURI = Uri.parse("package:" + packageName);
					Intent intent = new Intent(
							Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);

					mContext.startActivity(intent);
				}								
			};
		
			ChoiceDialog.start(mContext, choiceListener, title, text, showSign);
    	}
    }
}
