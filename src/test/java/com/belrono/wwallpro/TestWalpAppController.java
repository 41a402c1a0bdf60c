package com.belrono.wwallpro;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

/**
 * The application Robolectric starts in the tests (it takes the "Test" + application class of the
 * manifest): Android creates the manifest's content providers before Application.onCreate, which
 * Robolectric leaves until first use, so this creates them first.
 */
public class TestWalpAppController extends WalpAppController {
    @Override
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
