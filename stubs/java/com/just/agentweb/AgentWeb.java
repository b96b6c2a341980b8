/*
 * Replacement (stubs/, see README) for the AgentWeb library, which no registry serves: the builder
 * chain MainActivity uses, handed on to android.webkit.WebView.
 */
package com.just.agentweb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AgentWeb {

    /** This replacement adds no JavaScript interface, so a strict check has nothing more to refuse. */
    public enum SecurityType {
        STRICT_CHECK
    }

    public interface WebCreator {
        WebView getWebView();
    }

    private final Builder builder;
    private final WebView webView;
    private View errorView;
    private boolean mainFrameFailed;

    @SuppressLint("SetJavaScriptEnabled")
    private AgentWeb(Builder builder) {
        this.builder = builder;
        webView = new WebView(builder.activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String scheme = request.getUrl().getScheme();
                return builder.interceptUnknownUrl && !"http".equals(scheme) && !"https".equals(scheme);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mainFrameFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    mainFrameFailed = true;
                    showErrorView(true);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!mainFrameFailed) {
                    showErrorView(false);
                }
            }
        });
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public AgentWeb ready() {
        return this;
    }

    /** Puts the WebView into the parent (once) and loads the url. */
    public AgentWeb go(String url) {
        if (webView.getParent() == null) {
            builder.parent.addView(webView, builder.layoutParams);
        }
        webView.loadUrl(url);
        return this;
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    // A main-frame load error shows the error layout in the WebView's place; a later good load
    // (or a tap on the error view, which reloads) brings the WebView back.
    private void showErrorView(boolean show) {
        if (errorView == null && show && builder.errorLayoutId != 0) {
            errorView = LayoutInflater.from(builder.activity).inflate(builder.errorLayoutId, builder.parent, false);
            View reloadView = builder.errorClickViewId == -1 ? errorView : errorView.findViewById(builder.errorClickViewId);
            if (reloadView != null) {
                reloadView.setOnClickListener(view -> webView.reload());
            }
            builder.parent.addView(errorView, builder.layoutParams);
        }
        if (errorView != null) {
            errorView.setVisibility(show ? View.VISIBLE : View.GONE);
            webView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int errorLayoutId;
        private int errorClickViewId = -1;
        private boolean interceptUnknownUrl;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /** This replacement draws no progress indicator. */
        public Builder useDefaultIndicator() {
            return this;
        }

        /** The layout shown when the main frame fails to load; a tap on clickViewId (-1: anywhere) reloads. */
        public Builder setMainFrameErrorView(int layoutId, int clickViewId) {
            this.errorLayoutId = layoutId;
            this.errorClickViewId = clickViewId;
            return this;
        }

        public Builder setSecurityType(SecurityType securityType) {
            return this;
        }

        /** Links to other apps are never opened by this replacement; interceptUnkownUrl blocks them. */
        public Builder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            return this;
        }

        /** Links whose scheme is not http or https are not loaded. */
        public Builder interceptUnkownUrl() {
            this.interceptUnknownUrl = true;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
