/*
 * Gives access to the app's default SharedPreferences through a private constructor and a static
 * getInstance factory.
 */
package com.belrono.wwallpro.walputil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefHelper {

    private static PrefHelper INSTANCE;
    private SharedPreferences preferences;

    private PrefHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefHelper getInstance(Context context) {
        if (INSTANCE != null) {
            return INSTANCE;
        }
        // When INSTANCE is null, a new helper is built around the default preferences of the given
        // context.
        return new PrefHelper(context);
    }

}
