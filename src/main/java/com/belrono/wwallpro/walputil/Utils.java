/*
 * Collects static helpers for the UI layer. They read screen metrics, format byte counts, open the
 * privacy page in a browser, share a store link to the app, and save a bitmap as a PNG exposed
 * through a FileProvider uri.
 */
package com.belrono.wwallpro.walputil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.Browser;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();
    public static final String Privacy  = "https://privacy.example/policy";


    public static DisplayMetrics getScreenMetric(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the unit that fits: 1,500,000 bytes with si true gives
        // log(1500000)/log(1000) ≈ 2.06, so exp is 2 and the prefix letter is M.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp-1 indexes the prefix letters, and binary mode appends "i", as in KiB.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // In the same example 1500000 / 1000^2 = 1.5, printed as "1.5 MB"; the default locale is
        // used, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static void showPrivacy(Context context) {
        try {
            // A context that is not an Activity makes this cast throw, and the outer catch
            // swallows the exception, so nothing opens.
            Activity activity = (Activity)context;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Privacy));
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
            try {
                // The first attempt pins the intent to one browser package; if starting it throws,
                // the package is cleared so any app that handles the link can open it.
                intent.setPackage("com.android.chrome");
                activity.startActivity(intent);
            } catch (Exception e) {
                //Chrome isn't installed
                intent.setPackage(null);
                activity.startActivity(intent);
            }
        } catch(Exception e){
        }
    }


    /**
     * The appName argument is not used; the link always points at this app's own package.
     */
    public static void shareApp(Context context, String appName) {
        String share = "Hey! Checkout this amazing Wallpex 4D Pro app at:\n";
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The link is built from the running package name, so it follows whatever package the app
        // is installed under.
        i.putExtra(Intent.EXTRA_TEXT, share + " https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(i, "Share"));
    }

    private static Uri getLocalBitmapUri(Bitmap bmp, Context context) {
        Uri bmpUri = null;
        try {
            // The timestamp in the name gives each call its own file in the app-specific pictures
            // directory.
            File file =  new File (context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // The authority is the package name plus ".fileprovider" and must match a FileProvider
            // declared for the app.
            bmpUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays null when writing the file fails with an IOException.
        return bmpUri;
    }



}
