/*
 * Static helpers for the app's version name and for paths under its external files directory.
 */
package com.zentetor.flirone.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class Constants {

	public static String versionNameFromContext(Context context) {
		// Stays "NA" when the package lookup fails.
		String versionName = "NA";
		PackageInfo pInfo;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing to do ...
		}
		return versionName;
	}

	/**
	 * Returns null when there is no context or no external files directory is available. Otherwise
	 * the absolute path ends with a slash so that names can be appended, as
	 * getCameraFilesDirectory does.
	 */
	public static final String getCameraFilesPath(Context aContext) {
    if (aContext == null){
      return null;
    }
    if (aContext.getExternalFilesDir(null)== null){
      return null;
    }
        return aContext.getExternalFilesDir(null).getAbsolutePath() + "/";
	}

	public static final String getCameraFilesDirectory(Context aContext) {
		return getCameraFilesPath(aContext) + "CameraFiles";
	}
}
