/*
 * Keeps one process-wide Volley request queue together with the endpoint strings built from a
 * single base address. Callers get the shared instance through getInstance and push requests into
 * its queue, optionally tagged; cancelAll drops queued requests that a given filter matches. The
 * four static limit fields are plain mutable integers that other code assigns and reads.
 */
package com.belrono.wwallpro.walpmodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    public static final String BASE_URL = "https://wallpapers.example";
    public static final String WALLPAPER_URL = BASE_URL + "/api.php";
    public static final String SETTINGS_URL = BASE_URL + "/api.php?action=settings";
    public static final String DOWNLOAD_URL = BASE_URL + "/images";
    public static final String DOWNLOAD_INCREMENT_URL = BASE_URL + "/api.php?action=download&id=";
    public static final String INFO_URL = BASE_URL + "/api.php?action=info&id=";
    /**
     * These limits hold 0 until some other code assigns them.
     */
    public static int RECENT_WALLPAPERS_LIMIT;
    public static int TRENDING_WALLPAPERS_LIMIT;
    public static int CATEGORIES_WALLPAPERS_LIMIT;
    public static int CATEGORIES_LIMIT;


    private static VolleySingleton mInstance;
    private final RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        // Passing the application context keeps the queue from holding on to the Activity or other
        // short-lived context given by the caller.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        new ImageLoader(mRequestQueue, new VolleyImageCache());
    }

    public static VolleySingleton getInstance(Context context) {
        // Locking on the class object means two threads calling at once still create only one
        // instance.
        synchronized (VolleySingleton.class) {
            if (mInstance == null)
                mInstance = new VolleySingleton(context);
            return mInstance;
        }
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    public <T> void addToRequestQueue(Request<T> request, Object tag) {
        // setTag returns the request itself, so the tag is attached before queuing and a filter
        // passed to cancelAll can match on it.
        mRequestQueue.add(request.setTag(tag));
    }

    public void cancelAll(RequestQueue.RequestFilter requestFilter) {
        mRequestQueue.cancelAll(requestFilter);
    }

    public Cache getCache() {
        return mRequestQueue.getCache();
    }

    private static class VolleyImageCache implements ImageLoader.ImageCache {

        /**
         * The LruCache counts entries, since sizeOf is not overridden, so at most 12 bitmaps are
         * kept and the least recently used is evicted first.
         */
        private final LruCache<String, Bitmap> cache = new LruCache<>(12);

        @Override
        public Bitmap getBitmap(String url) {
            return cache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            cache.put(url, bitmap);
        }
    }
}
