/*
 * Holds a process-wide ad counter and a connectivity check that reports whether any known network
 * is in the CONNECTED state. On Lollipop and later it walks every Network from getAllNetworks. On
 * older versions it walks the deprecated getAllNetworkInfo array. Both branches return true at the
 * first connected entry.
 */
package com.belrono.wwallpro;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

public class WalpConst {
    /**
     * Shared across screens and incremented each time a wallpaper preview is clicked in
     * WallpapersActivity.
     */
    public static int adCount = 0;

    public static boolean isNetworkAvailable(Activity context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                // A network can disappear between listing and lookup, so getNetworkInfo may return
                // null and is skipped.
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    return true;
                }
            }
        }else {
            if (connectivityManager != null) {
                //noinspection deprecation
                NetworkInfo[] networkInfo = connectivityManager.getAllNetworkInfo();
                if (networkInfo != null) {
                    for (NetworkInfo anInfo : networkInfo) {
                        if (anInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when nothing reports CONNECTED, including an empty network list or a null info
        // array.
        return false;
    }

}
