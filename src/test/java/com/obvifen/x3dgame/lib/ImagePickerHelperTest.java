/*
 * Tests the image picker helper by building a fresh activity for each test, binding UnityPlayer
 * and ImagePickerHelper to it, and then calling the helper's open methods. Results are fed back
 * through onPickFinish, and the outcome is read from the newest UnityPlayer message:
 * "GameMain.ImagePicker_OnPickFinish " followed by a file name, or by nothing. Storage and camera
 * permissions, the camera feature and a resolvable capture activity are switched on one at a time
 * through Robolectric shadows, so each check can be seen refusing before the intent starts.
 * resizeJpegImage is checked directly on files in the cache folder.
 */
package com.obvifen.x3dgame.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerHelperTest {
	/**
	 * Rebuilt in setUp for every test, so the helper works against this activity's own cache
	 * folders.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		// FileProvider keeps the paths of the first app it saw; each test has its own folders.
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The UnityPlayer message list is static, so it is emptied only after the player is built
		// and before the helper starts, leaving just this test's messages.
		new UnityPlayer(activity);
		UnityPlayer.messages.clear();
		ImagePickerHelper.init(activity);
	}

	/**
	 * Returns the newest message; get(-1) on an empty list throws, so a test that expected a
	 * message but got none fails here.
	 */
	private static String lastMessage() {
		return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
	}

	/**
	 * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90, so the helper
	 * receives real image bytes with known dimensions.
	 */
	private static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	@Test
	public void picksPhotoIntoUnityCacheAndReportsName() {
		// Both storage permissions are granted so openPhotoLibrary returns true; without them it
		// returns false and starts nothing, as the next test shows.
		shadowOf(activity.getApplication()).grantPermissions(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		assertTrue(ImagePickerHelper.openPhotoLibrary());
		// Runs pending main-looper work so any activity start the helper queued is recorded before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
		assertEquals("image/*", started.getType());

		Uri uri = Uri.parse("content://gallery/1");
		// The content resolver now answers this URI with a 40×30 JPEG, which stands for the
		// gallery's chosen photo.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg(40, 30)));
		ImagePickerHelper.onPickFinish(ImagePickerHelper.INTENT_GET_PHOTO, Activity.RESULT_OK, new Intent().setData(uri));
		// Strips the fixed prefix to get the file name; the saved file is looked up in the
		// external cache, and a decoded width of 40 shows that the pixels were copied.
		String name = lastMessage().substring("GameMain.ImagePicker_OnPickFinish ".length());
		assertTrue(name.matches("imagepicker_\\d+\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), name).getPath());
		assertEquals(40, saved.getWidth());

		// A cancelled pick with no data still sends the message, with an empty name after the
		// prefix.
		ImagePickerHelper.onPickFinish(ImagePickerHelper.INTENT_GET_PHOTO, Activity.RESULT_CANCELED, null);
		assertEquals("GameMain.ImagePicker_OnPickFinish ", lastMessage());
	}

	@Test
	public void photoLibraryWaitsForStoragePermission() {
		assertFalse(ImagePickerHelper.openPhotoLibrary());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void takesPictureThroughFileProvider() throws Exception {
		// Each assertFalse adds one more requirement: first nothing is set, then the camera
		// permission is granted, then the camera feature exists. Only after an activity resolves
		// ACTION_IMAGE_CAPTURE does openCamera return true.
		assertFalse(ImagePickerHelper.openCamera());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertFalse(ImagePickerHelper.openCamera());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		assertFalse(ImagePickerHelper.openCamera());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "Capture";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		assertTrue(ImagePickerHelper.openCamera());
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture target is a FileProvider URI under this authority; its last path segment is
		// the file name the helper later looks for in the external cache.
		assertEquals("com.obvifen.x3dgame.lib.fileprovider", output.getAuthority());
		String name = output.getLastPathSegment();

		// An OK result before any file exists at that name still reports an empty name, so a
		// capture that wrote nothing gives no file.
		ImagePickerHelper.onPickFinish(ImagePickerHelper.INTENT_TAKE_PICTURE, Activity.RESULT_OK, null);
		assertEquals("GameMain.ImagePicker_OnPickFinish ", lastMessage());
		// Writes a 10×10 JPEG where the camera would have saved its photo; the next OK result then
		// reports that name.
		FileOutputStream out = new FileOutputStream(new File(activity.getExternalCacheDir(), name));
		out.write(jpeg(10, 10));
		out.close();
		ImagePickerHelper.onPickFinish(ImagePickerHelper.INTENT_TAKE_PICTURE, Activity.RESULT_OK, null);
		assertEquals("GameMain.ImagePicker_OnPickFinish " + name, lastMessage());
	}

	@Test
	public void resizeFitsKeepingRatioWithoutUpscaling() throws Exception {
		// The expected sizes fit each image inside the box while keeping its ratio. 400×300 in
		// 100×100 gives 100×75, and 300×400 gives 75×100. 400×300 in 400×100 is limited by height
		// (100/300), which gives 133×100, since 400/3 is cut down to 133. In 1000×1000 the image
		// stays 400 wide because it is never enlarged. A missing source makes the call return
		// false.
		File src = new File(activity.getCacheDir(), "src.jpg");
		File dest = new File(activity.getCacheDir(), "dest.jpg");
		FileOutputStream out = new FileOutputStream(src);
		out.write(jpeg(400, 300));
		out.close();

		assertTrue(ImagePickerHelper.resizeJpegImage(src.getPath(), dest.getPath(), 100, 100, 80));
		Bitmap wide = BitmapFactory.decodeFile(dest.getPath());
		assertEquals(100, wide.getWidth());
		assertEquals(75, wide.getHeight());

		File tallSrc = new File(activity.getCacheDir(), "tall.jpg");
		out = new FileOutputStream(tallSrc);
		out.write(jpeg(300, 400));
		out.close();
		assertTrue(ImagePickerHelper.resizeJpegImage(tallSrc.getPath(), dest.getPath(), 100, 100, 80));
		assertEquals(75, BitmapFactory.decodeFile(dest.getPath()).getWidth());

		assertTrue(ImagePickerHelper.resizeJpegImage(src.getPath(), dest.getPath(), 400, 100, 80));
		Bitmap flatBox = BitmapFactory.decodeFile(dest.getPath());
		assertEquals(133, flatBox.getWidth());
		assertEquals(100, flatBox.getHeight());

		assertTrue(ImagePickerHelper.resizeJpegImage(src.getPath(), dest.getPath(), 1000, 1000, 80));
		assertEquals(400, BitmapFactory.decodeFile(dest.getPath()).getWidth());

		assertFalse(ImagePickerHelper.resizeJpegImage(new File(activity.getCacheDir(), "none.jpg").getPath(),
				dest.getPath(), 100, 100, 80));
	}
}
