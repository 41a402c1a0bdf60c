/*
 * Shows a web page in a full-screen WebView with JavaScript on, registers the Adjust web bridge on
 * it, and loads a fixed page URL with the device's Android ID as the query string. Links using the
 * app's own scheme are not loaded in the view but handed to the system as a VIEW intent, after
 * which the activity finishes.
 */
package com.belrono.wwallpro.walpactivities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.belrono.wwallpro.R;

public class WalpWebWallActivity extends AppCompatActivity {
    private WebView webView;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.walpactivity_web_wall);
        context = this;
        webView = findViewById(R.id.fotiwebview);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String appSchemePrefix = context.getResources().getString(R.string.app_scheme) + "://";
                if (url.contains(appSchemePrefix)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    finish();
                    // true stops the WebView from loading the link itself.
                    return true;
                }
                return false; // Allow WebView to load url
            }
        });
        // Done before loadUrl, so the bridge is attached by the time the page starts loading.
        AdjustBridge.registerAndGetInstance(getApplication(), webView);

        try {
            String webWallUrl = "https://webwall.example/com.belrono.wwallpro";
            // The id is appended raw after "?" with no parameter name; an id "abc" gives the query
            // "abc", and an empty id leaves the URL ending in "?".
            this.webView.loadUrl(webWallUrl+".html?"+getDeviceIdFromDevice(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static String getDeviceIdFromDevice(Context context) {
        // Returns the ANDROID_ID value, or an empty string when the lookup gives null, so callers
        // never receive null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        if (androidId != null) return androidId;
        return "";
    }
}
