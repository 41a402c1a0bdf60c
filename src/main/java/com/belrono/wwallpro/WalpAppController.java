/*
 * Application subclass that runs once per process before any activity, fetching the shared
 * PrefHelper instance and setting up Realm with a default configuration that later Realm calls
 * use.
 */
package com.belrono.wwallpro;

import android.app.Application;

import com.belrono.wwallpro.walputil.PrefHelper;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class WalpAppController extends Application {
    public static final String TAG = "AppController";

    private static PrefHelper mPrefHelper;
    public static boolean isRunning = false;


    @Override
    public void onCreate() {
        super.onCreate();
        mPrefHelper = PrefHelper.getInstance(this);
        // Realm.init must run before the configuration is built and installed as the default.
        Realm.init(this.getApplicationContext());
        RealmConfiguration config = new RealmConfiguration.Builder().build();
        Realm.setDefaultConfiguration(config);

    }

}
