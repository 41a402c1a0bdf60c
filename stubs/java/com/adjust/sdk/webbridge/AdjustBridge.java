// Stand-in for Adjust's web bridge (com.adjust.sdk:adjust-android-webbridge), an attribution
// service that is not served here: it registers a JavaScript interface that records nothing.
package com.adjust.sdk.webbridge;

import android.app.Application;
import android.webkit.WebView;

public class AdjustBridge {
    public static final String INTERFACE_NAME = "AdjustBridge";

    public static AdjustBridge registerAndGetInstance(Application application, WebView webView) {
        AdjustBridge bridge = new AdjustBridge();
        webView.addJavascriptInterface(bridge, INTERFACE_NAME);
        return bridge;
    }
}
