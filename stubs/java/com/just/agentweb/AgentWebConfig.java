/*
 * Replacement (stubs/, see README) for AgentWeb's settings helper: clears the WebView cache.
 */
package com.just.agentweb;

import android.content.Context;
import android.webkit.WebView;

public class AgentWebConfig {

    private AgentWebConfig() {
    }

    /** Clears the app's WebView cache, disk files included. */
    public static void clearDiskCache(Context context) {
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
    }
}
