package com.quameno.application;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks runtime permissions and asks for the missing ones. A check returns true when all its
 * permissions are granted; otherwise it asks for them and returns false, and the activity gets
 * the answer in onRequestPermissionsResult under the request code. Screens create it in field
 * initializers, so the constructor only keeps the activity.
 */
public class PermissionHelper {

	// Camera and storage: the handlers read two grant results. Storage has its own code, since
	// the screens' handlers for 103 retry a camera or image source action.
	private static final int REQUEST_CAMERA = 103;
	private static final int REQUEST_STORAGE = 104;
	private static final int REQUEST_CONTACTS = 106;

	private Activity mActivity;

	public PermissionHelper(Activity activity) {
		mActivity = activity;
	}

	public boolean checkCameraPermission() {
		return check(REQUEST_CAMERA, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public boolean checkStoragePermission() {
		return check(REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public boolean checkContactsPermission() {
		return check(REQUEST_CONTACTS, Manifest.permission.READ_CONTACTS);
	}

	private boolean check(int requestCode, String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
				return false;
			}
		}
		return true;
	}
}
