/*
 * Launches the system photo picker or the camera for a Unity game and reports the chosen picture
 * back to the game as the name of a JPEG file in the sdcard cache folder. init stores the context
 * that every launcher and result handler casts to an Activity. openPhotoLibrary and openCamera
 * check or request permissions, then start the picker on the UI thread with INTENT_GET_PHOTO or
 * INTENT_TAKE_PICTURE. onPickFinish branches on those codes: a camera result reuses the path that
 * openCamera stored in the static fields, and a gallery result is decoded and re-encoded into a
 * new cache file. resizeJpegImage separately scales a JPEG file to fit a bounding box.
 */
package com.obvifen.x3dgame.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImagePickerHelper {	
	
	private static final String TAG = ImagePickerHelper.class.getName();
	/**
	 * Set by init and cast to Activity by the launchers and by onPickFinish, so it must hold an
	 * Activity; openPhotoLibrary and openCamera dereference it before any null check, so init has
	 * to run first.
	 */
	private static Context sContext = null;
	/**
	 * Written by openCamera's UI-thread Runnable and read by onPickFinish; the camera saves its
	 * photo to this path, and this field is how the result handler finds the file.
	 */
	private static String sTempFilePath = null;
	private static String sTempFileName = null;
	
	/**
	 * Passed to startActivityForResult as request codes; onPickFinish tells the two result kinds
	 * apart only by these values.
	 */
	public static final int INTENT_TAKE_PICTURE = 1001;
	public static final int INTENT_GET_PHOTO = 1002;	
	
	/**
	 * True when at least one activity accepts a bare intent with this action under
	 * MATCH_DEFAULT_ONLY, which is the filter startActivity applies to implicit intents.
	 */
	static public boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
	
	public static void init(Context context) {
		sContext = context;
	}	
	
	/**
	 * Returns true only when the picker launch has been posted to the UI thread; the picked image
	 * arrives later through onPickFinish. checkPermissions may only open a dialog and return, so
	 * the status read below reflects the state before the user answers, and a first call can
	 * return false while the prompt is still showing.
	 */
	public static boolean openPhotoLibrary() {
		boolean bRet = false;
		
		// request write external storage permission
		PermissionHelper.checkPermissions(
				sContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				sContext.getString(X3DResUtil.getStringId(sContext, 
						"permission.WRITE_EXTERNAL_STORAGE.title")),
				sContext.getString(X3DResUtil.getStringId(sContext, 
						"permission.WRITE_EXTERNAL_STORAGE.desc")),
				PermissionCallback.WRITE_EXTERNAL_STORAGE,
				"permission.WRITE_EXTERNAL_STORAGE");

		// request read external storage permission
		PermissionHelper.checkPermissions(
				sContext, Manifest.permission.READ_EXTERNAL_STORAGE,
				sContext.getString(X3DResUtil.getStringId(sContext, 
						"permission.READ_EXTERNAL_STORAGE.title")),
				sContext.getString(X3DResUtil.getStringId(sContext, 
						"permission.READ_EXTERNAL_STORAGE.desc")),
				PermissionCallback.READ_EXTERNAL_STORAGE,
				"permission.READ_EXTERNAL_STORAGE");
		
		// get write external storage permission status
		int permission_status = PermissionHelper.getPermissionStatus(
				sContext, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				true);
		
		if (permission_status == PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// if sdk version < JELLY_BEAN, only need check write
				// external storage permission
				permission_status = PermissionHelper.getPermissionStatus(
						sContext, Manifest.permission.READ_EXTERNAL_STORAGE,
						true);		
			}
		}
		
		// startActivityForResult is posted to the UI thread, so bRet becomes true before the
		// picker has actually opened.
		if (permission_status == PackageManager.PERMISSION_GRANTED) {
			((Activity)sContext).runOnUiThread(
	    			new Runnable(){
	    				@Override
	    				public void run() {	    					
	    					Intent getPhotoIntent = new Intent();
	    	
	    					// ACTION_GET_CONTENT with any image MIME type lets any content
	    					// provider return an image; onPickFinish reads it back through
	    					// data.getData().
	    					getPhotoIntent.setType("image/*");
	    					getPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);	
	    					((Activity)sContext).startActivityForResult(getPhotoIntent, INTENT_GET_PHOTO);
	    				}
	    			}
	    		);
			
			bRet = true;
		}		
		
		return bRet;
	}
	
	/**
	 * The camera status comes from getPermissionStatus with asking enabled, which can start a
	 * request but still returns the status checked before it. True is returned only when the
	 * device has a camera and some activity handles ACTION_IMAGE_CAPTURE.
	 */
	public static boolean openCamera() {
		boolean bRet = false;
		
		// request camera permission and get status
		int camera_permission_status = PermissionHelper.getPermissionStatus(
				sContext, Manifest.permission.CAMERA, true);
		
		if (camera_permission_status == PackageManager.PERMISSION_GRANTED) {
			// check if device has camera feature
			boolean has_camera = ((Activity)sContext).getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA);
			
			if (has_camera) {
				// Cleared before each attempt so that, if this launch never stores a new path,
				// onPickFinish takes its null branch instead of reporting a file from an earlier
				// capture.
				sTempFilePath = null;
				sTempFileName = null;
				
				if (sContext != null && isIntentAvailable(sContext, MediaStore.ACTION_IMAGE_CAPTURE)) {
		    		((Activity)sContext).runOnUiThread(
		    			new Runnable() {
		    				@Override
		    				public void run() {
		    					Log.e(TAG, "before Intent takePictureIntent = new Intent(\r\n" + 
		    							"MediaStore.ACTION_IMAGE_CAPTURE);");
		    		    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    		    		Log.e(TAG, "Intent takePictureIntent = new Intent(\r\n" + 
		    							"MediaStore.ACTION_IMAGE_CAPTURE);");
		    		    		
		    		    		// Seconds resolution: two pictures made within the same second get
		    		    		// the same name, and the later one overwrites the earlier.
		    		    		long timestamp = System.currentTimeMillis() / 1000;
		    		    		String tmp_file_name = String.format("imagepicker_%s.jpg", timestamp);
		    		    		String tmp_file_path = Unity3DHelper.getSdcardCachePath() + File.separator + tmp_file_name;
		    		    		
		    		    		Log.e(TAG, "before Uri tmp_file_uri = Uri.fromFile(new File(tmp_file_path));");
		    		    		Uri tmp_file_uri = Uri.EMPTY;
		    		    		
		    		    		// file uris cannot be shared from SDK 24 on, use a FileProvider content uri there
		    		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    		                // FileProvider only builds a content URI when this authority
		    		                // matches a provider declared by the app and the file lies
		    		                // under one of that provider's configured paths; otherwise it
		    		                // throws IllegalArgumentException.
		    		                tmp_file_uri = FileProvider.getUriForFile(
		    		                		sContext,
		    		                		"com.obvifen.x3dgame.lib.fileprovider", 
		    		                		new File(tmp_file_path));
		    		            } else {
		    		            	tmp_file_uri = Uri.fromFile(new File(tmp_file_path));
		    		            }
		    		    		
		    		    		Log.e(TAG, "after Uri tmp_file_uri = Uri.fromFile(new File(tmp_file_path));");
		    		    		
		    		    		// Stored on the UI thread before the camera starts, so the values
		    		    		// are in place when its result comes back.
		    		    		sTempFilePath = tmp_file_path;
		    		    		sTempFileName = tmp_file_name;
		    		    		
		    		    		Log.d("_____", "HELLO ->" + sTempFilePath + " " + sTempFileName);
		    		    		
		    		    		// With EXTRA_OUTPUT the camera writes the full-size image to this
		    		    		// URI instead of returning a thumbnail, which is why onPickFinish
		    		    		// checks for the file rather than reading data.
		    		    		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmp_file_uri);
		    		    		
		    		    		// the camera app needs a grant for the content uri
		    		    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    						takePictureIntent.addFlags(
		    								Intent.FLAG_GRANT_READ_URI_PERMISSION);	
		    				    }
		    		    		((Activity)sContext).startActivityForResult(takePictureIntent, 
		    							INTENT_TAKE_PICTURE);
		    				}
		    			}
		    		);
		    		
		    		bRet = true;
		    	}
			}
		}
		
		return bRet;
	}	
	
	/**
	 * Each call that completes ends with one message to the Unity object "GameMain". The argument
	 * is the bare file name of the saved JPEG, or an empty string when the result was cancelled,
	 * the request code is unknown, the camera file is missing, or decoding or writing fails.
	 */
	public static void onPickFinish(int requestCode, int resultCode, Intent data) {
		String tmp_file_name = "";
		
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;
			
			// The camera has already written the JPEG, so nothing is decoded here; the stored name
			// is passed on only when the file exists.
			if (requestCode == INTENT_TAKE_PICTURE) {
				if ((sTempFilePath != null) && (sTempFileName != null)) {
					File tempFile = new File(sTempFilePath);
					if (tempFile.exists()) {
						tmp_file_name = sTempFileName;
					}					
					else {
						Log.e(TAG, "file " + sTempFilePath + " does not exist");
					}
				}
				else {
					Log.e(TAG, "uri and file name is null");
				}
			} else if (requestCode == INTENT_GET_PHOTO) {
				// A gallery result can point into any content provider, so the image is decoded
				// and saved again as a local JPEG at quality 100, giving Unity a file name just as
				// in the camera case.
				Uri selectedImage = data.getData();
				
				// create bitmap from data
				try {
					InputStream inputstream =
						((Activity)sContext).getContentResolver()
							.openInputStream(selectedImage);

					try {
						// Catching OutOfMemoryError lets a very large image end as a null bitmap
						// and an empty result instead of crashing the app.
						bitmap = BitmapFactory.decodeStream(inputstream);
					}
					catch (OutOfMemoryError e) {
						e.printStackTrace();
					}

					inputstream.close();
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (bitmap != null) {
					// Same naming scheme as openCamera: "imagepicker_<seconds>.jpg" in the sdcard
					// cache folder.
					long timestamp = System.currentTimeMillis() / 1000;
		    		tmp_file_name = String.format("imagepicker_%s.jpg", timestamp);
		    		String tmp_file_path = Unity3DHelper.getSdcardCachePath() +
		    				File.separator + tmp_file_name;
		    		Log.d("___", "HELLO -> onpickfinish ->" + tmp_file_path);
		    		File tmp_file = new File(tmp_file_path);
		    		
		    		// try-with-resources closes the file stream even when compress or flush
		    		// throws.
		    		try (BufferedOutputStream output_stream = 
								new BufferedOutputStream(
										new FileOutputStream(tmp_file))) {

						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output_stream);
						output_stream.flush();

					} catch (Exception e) {
						e.printStackTrace();
						// A file that was not saved is reported as a failure.
						tmp_file_name = "";
					}
				}
				else {
					Log.e(TAG, "onPickFinish bitmap is null!!!");
				}
			}
		}
		else {
			Log.e(TAG, "resultCode = " + resultCode);
		}
		
		Log.d("______", "HELLO ->" + tmp_file_name);
		// The receiving object and method are fixed names in the Unity scene; Unity gets only the
		// file name, not the full path.
		UnityPlayer.UnitySendMessage("GameMain", "ImagePicker_OnPickFinish", tmp_file_name);
	}

	/**
	 * Fits the source into width x height, keeping its aspect ratio and never upscaling. Returns
	 * false when the source cannot be decoded, scaled or written; a decode that runs out of memory
	 * counts as not decoded.
	 */
	public static boolean resizeJpegImage(String src_jpeg_file_path,
					String dest_jpeg_file_path, int width, int height,
					int quality) {

		boolean bRet = false;
		
		Bitmap bitmap = null;
		
		try {
			bitmap = BitmapFactory.decodeFile(src_jpeg_file_path);
		} 
		catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		if (bitmap == null) {
			Log.d("__", "HELLO -> bitmap is null");
		}
		else {
			int src_width = bitmap.getWidth();
			int src_height = bitmap.getHeight();
			
			int dest_width = width;
			int dest_height = height;
			
			// Both sides already fit, so the size is kept. Otherwise, e.g. 4000x3000 into
			// 1024x1024: the source is wider than the box, so width 1024 and height
			// 1024*3000/4000 = 768. Integer division truncates, and equal ratios take the
			// height branch.
			if ((src_width <= width) && (src_height <= height)) {
				dest_width = src_width;
				dest_height = src_height;
			}			
			else if (src_width * height > width * src_height) {
				//by width
				dest_height = dest_width * src_height / src_width;
			}
			else {
				//by height
				dest_width = dest_height * src_width / src_height;
			}
			
			// Filtering is off, so scaling uses nearest-neighbour sampling, which is faster but
			// shows more aliasing.
			Bitmap resized_bitmap = Bitmap.createScaledBitmap(
					bitmap, dest_width, dest_height, false);
			
			if (resized_bitmap == null) {
				Log.d("__", "HELLO -> resize bitmap is null");
			}
			else {
				File tmp_file = new File(dest_jpeg_file_path);
				
				try (BufferedOutputStream output_stream = 
							new BufferedOutputStream(
									new FileOutputStream(tmp_file))) {

					// quality goes straight to Bitmap.compress, which accepts 0 to 100.
					resized_bitmap.compress(Bitmap.CompressFormat.JPEG,
											quality,
											output_stream);
					
					output_stream.flush();
					// Set only after compress and flush finish without an exception.
					bRet = true;

				} catch (Exception e) {
					Log.d("__", "HELLO -> exception");
					e.printStackTrace();
				}
			}
			
		}
		
		return bRet;
	}
	
	/**
	 * Has no body; calling it does nothing.
	 */
	public static void permissionCallback() {
	}
}
