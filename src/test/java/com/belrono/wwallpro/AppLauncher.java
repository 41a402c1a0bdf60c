/*
 * Drives the app screen by screen under Robolectric. run resolves each intent to its activity
 * class, sets it up, retires the previous screen, and asks follow for the next intent until none
 * comes. follow, tick, screenshot and tapAppLink share three pieces of state: the looper clock
 * kept in lastTick, the shots counter that numbers the PNG files, and answered, which keeps one
 * permission request from being answered twice.
 */
package com.belrono.wwallpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.belrono.wwallpro.walpactivities.WalpWebWallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as a phone would (README's start command): the manifest's launcher activity, the
 * main looper run in real time, each activity the app starts opened in turn, the web wall page's
 * app link tapped, a permission the app asks for allowed, and a PNG of each screen saved under
 * target/screens/. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    /**
     * A screen is captured after 5 s; a screen whose class name contains Splash is captured at
     * once.
     */
    private static final long SETTLE_MS = 5000;
    /**
     * A screen that starts nothing within 10 s ends the run.
     */
    private static final long IDLE_END_MS = 10000;
    private final File screens = new File("target/screens");
    /**
     * Set when the object is built, so the first tick advances the looper by all the time elapsed
     * since then.
     */
    private long lastTick = System.currentTimeMillis();
    private int shots;
    /**
     * getLastRequestedPermission keeps returning the same request object. Comparing it by identity
     * with this field answers each request only once.
     */
    private ShadowActivity.PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        screens.mkdirs();
        // Mounted, so StorageHelper.isExternalStorageWritable returns true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // The launcher intent comes from the manifest. If it is null, the loop never runs and
        // nothing is opened.
        Intent intent = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> previous = null;
        while (intent != null) {
            ResolveInfo target = packageManager.resolveActivity(intent, 0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
            // setup takes the new activity through create, start and resume before the old one is
            // touched.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // The previous screen is paused and stopped only after the new one is up, the same
            // order Android uses.
            if (previous != null) {
                previous.pause().stop();
                // Only a screen that called finish is destroyed; one left on the back stack stays
                // alive.
                if (previous.get().isFinishing()) previous.destroy();
            }
            previous = controller;
            Activity activity = controller.get();
            System.out.println("screen: " + type.getSimpleName());
            // follow returns the next started intent, or null once the screen has rested for
            // IDLE_END_MS.
            intent = follow(activity);
        }
    }

    /** Runs the app on this screen until it starts another activity, or until it rests. */
    private Intent follow(Activity activity) throws Exception {
        long started = System.currentTimeMillis();
        boolean shot = false;
        while (true) {
            tick();
            long shown = System.currentTimeMillis() - started;
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // An int array of zeros passed as the results means PERMISSION_GRANTED for every
            // permission, matching the grant just made.
            if (request != null && request != answered) {
                answered = request;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
            // At most one screenshot is taken per screen, because shot stays true afterwards.
            if (!shot && (shown > SETTLE_MS || activity.getClass().getSimpleName().contains("Splash"))) {
                screenshot(activity);
                shot = true;
                // The link is tapped after the shot, so the PNG shows the page before the tap.
                if (activity instanceof WalpWebWallActivity) tapAppLink(activity);
            }
            // getNextStartedActivity consumes the intent, so the same start is never followed
            // twice.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            // The time limit is checked after the intent check, so an activity started during the
            // last tick is still followed.
            if (shown > IDLE_END_MS) return null;
        }
    }

    /** Follows the page's link to the app as the WebView does when the user taps it. */
    private void tapAppLink(Activity activity) throws Exception {
        WebView webView = activity.findViewById(R.id.fotiwebview);
        ShadowWebView shadow = shadowOf(webView);
        String page;
        // The page is fetched again over the network from the WebView's last loaded URL, because
        // the shadow WebView does not render or parse it.
        try (InputStream in = new URL(shadow.getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String scheme = activity.getString(R.string.app_scheme) + "://";
        // Pattern.quote keeps the scheme's characters literal. Only the first href that starts
        // with the scheme counts.
        Matcher link = Pattern.compile("href=\"(" + Pattern.quote(scheme) + "[^\"]*)\"").matcher(page);
        if (link.find()) {
            System.out.println("tapping " + link.group(1) + " on " + shadow.getLastLoadedUrl());
            // Hands the link to the activity's own WebViewClient, as a tap would. If no link is
            // found, nothing happens.
            shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        }
    }

    private void tick() throws InterruptedException {
        // Real time passes so that background threads, such as network ones, can progress between
        // looper steps.
        Thread.sleep(20);
        long now = System.currentTimeMillis();
        // The looper is advanced by the real time elapsed since the last tick, keeping its clock
        // in step with the wall clock. For example, ticks 23 ms apart give idleFor(23 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
        lastTick = now;
    }

    private void screenshot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measured exactly at the display size, which is 720 by 1280 px for w360dp-h640dp at
        // xhdpi's density of 2.
        root.measure(View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(activity.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is incremented before use, so files are numbered from 01, for example
        // 01-WalpHomeActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
