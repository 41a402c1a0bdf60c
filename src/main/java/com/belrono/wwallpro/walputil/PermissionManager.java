/*
 * Wraps three runtime-permission calls for writing external storage: checking whether it is
 * granted, asking whether a rationale should be shown, and requesting it.
 */
package com.belrono.wwallpro.walputil;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionManager {
    /**
     * Callers can pass this as requestStatus so the permission result callback can tell this
     * request apart from others.
     */
    public static final int PERMISSION_STORAGE_REQUEST = 1000;

    public static void requestWriteStoragePermission(Activity activity, int requestStatus) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestStatus);
    }

    public static boolean shouldShowExplanation(Activity activity) {
        // Android returns true here after an earlier denial without "don't ask again", so callers
        // can explain the need before asking again.
        return
                ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean writePermissionAllowed(Activity activity) {
        return
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

}
