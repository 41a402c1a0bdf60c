package com.belrono.wwallpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.belrono.wwallpro.walpactivities.WalpHomeActivity;
import com.belrono.wwallpro.walpactivities.WalpSplashActivity;
import com.belrono.wwallpro.walpactivities.WalpWebWallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheWebWallAfterHalfASecond() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.belrono.wwallpro");
        WalpSplashActivity splash = AppTestSupport.launch(launcher);
        assertNotNull("the application set up Realm", Realm.getDefaultInstance());

        // 400 ms of main-looper time is not enough; 100 ms more, 500 in all, starts the web wall
        // and finishes the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WalpWebWallActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void webWallLoadsItsPageAndHandsTheAppLinkToTheHomeScreen() {
        // The Android ID set here becomes the query of the page URL, device42 after the question
        // mark.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device42");
        WalpWebWallActivity wall = Robolectric.buildActivity(WalpWebWallActivity.class).setup().get();
        WebView webView = wall.findViewById(R.id.fotiwebview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://webwall.example/com.belrono.wwallpro.html?device42", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("AdjustBridge"));

        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://webwall.example/more.html"));
        assertNull(shadowOf(wall).getNextStartedActivity());
        assertFalse(wall.isFinishing());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "walp://home"));
        Intent view = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("walp://home"), view.getData());
        ResolveInfo target = wall.getPackageManager().resolveActivity(view, 0);
        assertEquals(WalpHomeActivity.class.getName(), target.activityInfo.name);
        assertTrue(wall.isFinishing());
    }
}
