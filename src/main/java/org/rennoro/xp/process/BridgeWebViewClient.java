/*
 * Relays page-load events from a WebView to a WebBridge. Each page start and finish is passed on
 * with its URL, which lets the bridge refresh the options menu and replay queued input to the
 * page. Navigation stays inside the view, and load errors trigger no action.
 */
package org.rennoro.xp.process;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// WebViewClient that reports page events to the web bridge.
//
public class BridgeWebViewClient extends WebViewClient {
    /**
     * Receives both page notifications; it is fixed at construction.
     */
    private final WebBridge bridge;

    public BridgeWebViewClient(WebBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every followed link itself instead of handing it
        // to another app.
        return false;
    }

    // Load errors are ignored.
    //
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        bridge.notifyPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The bridge forwards this to MagicViewProcess.onPageUrlChanged, which records the URL as
        // the shown page and resends its cached input.
        bridge.notifyPageLoaded(url);
    }
}
