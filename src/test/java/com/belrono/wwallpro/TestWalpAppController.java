package com.belrono.wwallpro;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import com.belrono.wwallpro.walpmodel.VolleySingleton;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The application Robolectric starts in the tests (it takes the "Test" + application class of the
 * manifest). Each test is a new start of the app's process: Volley's queue and FileProvider's
 * folders of the last one go, and, as Android does before Application.onCreate, the manifest's
 * content providers are created (Robolectric leaves them until first use).
 */
public class TestWalpAppController extends WalpAppController {
    @Override
    public void onCreate() {
        try {
            Field queue = VolleySingleton.class.getDeclaredField("mInstance");
            queue.setAccessible(true);
            queue.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            for (ProviderInfo provider : getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
