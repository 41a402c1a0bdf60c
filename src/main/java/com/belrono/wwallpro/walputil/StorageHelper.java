package com.belrono.wwallpro.walputil;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The album on external storage where wallpapers are saved, and the cache of loaded pictures in
 * the app's cache dir.
 */
public class StorageHelper {

    private static final String CACHE_FOLDER = "images";

    /**
     * The folder named albumName at the root of external storage, made on first use; the
     * Downloads screen lists the same folder.
     */
    public static File getAlbum(Context context, String albumName) {
        File album = new File(Environment.getExternalStorageDirectory(), albumName);
        if (!album.exists()) {
            album.mkdirs();
        }
        return album;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void saveBitmapCache(Context context, Bitmap bitmap, String fileName) {
        File folder = cacheFolder(context);
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The cached copy of fileName; the file does not exist when that picture was never loaded.
     */
    public static File getCacheImage(Context context, String fileName) {
        return new File(cacheFolder(context), fileName);
    }

    public static boolean canClearCache(Context context) {
        File[] files = cacheFolder(context).listFiles();
        return files != null && files.length > 0;
    }

    public static void clearCache(Context context) {
        File[] files = cacheFolder(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Tells the media store about a new file so that galleries show it.
     */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    private static File cacheFolder(Context context) {
        return new File(context.getCacheDir(), CACHE_FOLDER);
    }
}
