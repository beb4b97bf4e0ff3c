/*
 * Tests the permission helper and PermissionCallback together on a fresh activity.
 * checkPermissions first shows an explanation dialog, and the system request is made only when its
 * positive button is pressed. A preference under the given key reads "YES" right after the
 * request, "NO" after a grant, and a stored false makes a later check skip both the dialog and the
 * request. PermissionCallback.getPermissions is called directly with made-up result arrays to
 * stand for the system's answer. A denial without a rationale leads to a dialog whose positive
 * button opens the app's settings page, while a denial with a rationale shows nothing.
 */
package com.obvifen.x3dgame.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
	/**
	 * Rebuilt for every test and passed to PermissionHelper.init, so dialogs and requests are tied
	 * to it.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		PermissionHelper.init(activity);
	}

	/**
	 * ShadowAlertDialog.getLatestDialog is typed as a plain Dialog, so it is cast to reach the
	 * buttons.
	 */
	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void explainsThenRequestsAndStoresGrant() {
		// The title and description are looked up by resource name; the title asserted below is
		// the text of "permission.CAMERA.title".
		PermissionHelper.checkPermissions(activity, Manifest.permission.CAMERA,
				activity.getString(X3DResUtil.getStringId(activity, "permission.CAMERA.title")),
				activity.getString(X3DResUtil.getStringId(activity, "permission.CAMERA.desc")),
				PermissionCallback.CAMERA, "permission.CAMERA");
		AlertDialog confirm = latestDialog();
		assertEquals("Quyền máy ảnh", shadowOf(confirm).getTitle().toString());
		// No request has been made while only the explanation is showing; the request comes from
		// the positive button.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(PermissionCallback.CAMERA, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
		// The stored status is already "YES" once the request goes out, before any answer arrives.
		assertEquals("YES", PermissionHelper.readPreferences(activity, "permission.CAMERA"));

		// Delivers a granted answer the way the system would; the status then flips to "NO".
		PermissionCallback.getPermissions(activity, request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("NO", PermissionHelper.readPreferences(activity, "permission.CAMERA"));
	}

	@Test
	public void permanentDenialOffersSettings() {
		// The shadow's rationale flag is false by default, so a denial counts as permanent and the
		// dialog shows the "denied" message for that permission.
		PermissionCallback.getPermissions(activity, PermissionCallback.RECORD_AUDIO,
				new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog choice = latestDialog();
		assertEquals("Quyền ghi âm", shadowOf(choice).getTitle().toString());
		assertEquals(activity.getString(X3DResUtil.getStringId(activity, "permission.RECORD_AUDIO.denied")),
				((TextView) choice.findViewById(android.R.id.message)).getText().toString());
		// The negative button only closes the dialog; no settings screen is started.
		choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(choice.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		PermissionCallback.getPermissions(activity, PermissionCallback.WRITE_EXTERNAL_STORAGE,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button starts the application details settings screen for this package,
		// with the data "package:<name>".
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + activity.getPackageName(), settings.getDataString());
	}

	@Test
	public void denialWithRationaleShowsNothing() {
		// With a rationale allowed, the denial can still be asked about again, so no dialog
		// appears.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		PermissionCallback.getPermissions(activity, PermissionCallback.CAMERA,
				new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void storedNoSkipsTheExplanation() {
		// A stored false marks the explanation as done, so checkPermissions neither shows a dialog
		// nor requests anything.
		PermissionHelper.setPreferenceStatus(activity, "permission.CAMERA", false);
		PermissionHelper.checkPermissions(activity, Manifest.permission.CAMERA, "t", "d",
				PermissionCallback.CAMERA, "permission.CAMERA");
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}
}
