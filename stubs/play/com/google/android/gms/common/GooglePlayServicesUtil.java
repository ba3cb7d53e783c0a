package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Play Services' availability check: 0 (success) when the package
 * com.google.android.gms is installed on the device, else 1 (missing).
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return 0;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	/** Missing (1), out of date (2) and disabled (3) can be fixed by the user. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode >= 1 && errorCode <= 3;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play Services no disponible (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
