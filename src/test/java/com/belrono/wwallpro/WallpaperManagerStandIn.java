package com.belrono.wwallpro;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the phone's wallpaper service, in place of Robolectric's own shadow, which refers to
 * a class of a later Android than the SDK the tests run on and fails to load. The app only asks
 * for the manager.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerStandIn {
    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return Shadow.newInstanceOf(WallpaperManager.class);
    }
}
