// Stand-in for Turbolinks Android, which no registry here serves: a session that drives one
// WebView and tells its adapter what the page does.
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private final WebView webView;
    private TurbolinksAdapter adapter;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SessionClient());
    }

    public static TurbolinksSession getNew(Context context) {
        return new TurbolinksSession(context);
    }

    /**
     * Ignores the activity, where Turbolinks Android keeps it for the session.
     */
    public TurbolinksSession activity(Activity activity) {
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        if (webView.getParent() != view) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            view.addView(webView);
        }
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(Boolean restore) {
        return this;
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Always loads a full page, where Turbolinks Android does so only on a cold boot and otherwise
     * visits through the page's Turbolinks script.
     */
    public void visit(String location) {
        webView.loadUrl(location);
    }

    private class SessionClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            adapter.onPageFinished();
            adapter.visitCompleted();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                adapter.onReceivedError(error.getErrorCode());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (request.isForMainFrame()) {
                adapter.requestFailedWithStatusCode(response.getStatusCode());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame()) {
                return false;
            }
            adapter.visitProposedToLocationWithAction(request.getUrl().toString(), "advance");
            return true;
        }
    }
}
