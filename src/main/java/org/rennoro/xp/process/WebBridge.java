/*
 * Connects one WebView to a MagicViewProcess in both directions. Process output is injected into
 * the page as calls to its onInput function, and the page calls back through the JavaScript
 * interface with replies, toasts and menu actions. Work on the view is posted to its thread, and
 * the shown page's URL is kept here for the process to compare against.
 */
package org.rennoro.xp.process;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.rennoro.xp.activity.MainActivity;

public class WebBridge {
    private final MagicViewProcess listener;
    private final WebView webView;
    private String currentUrl;

    public WebBridge(WebView webView, MagicViewProcess listener) {
        this.webView = webView;
        this.listener = listener;
    }

    public synchronized void postLoadUrl(String url) {
        webView.post(() -> loadPageOnUi(url));
    }

    private void loadPageOnUi(String url) {
        webView.loadUrl(url);
    }

    public synchronized void sendInput(String json) {
        // The JSON is embedded as an object literal, e.g. {"a":1} becomes
        // javascript:onInput({"a":1}).
        var command = "javascript:onInput(" + json + ")";
        webView.post(() -> loadScriptOnUi(command));
    }

    public synchronized void notifyPageLoaded(String url) {
        listener.onPageUrlChanged(url);
    }

    public synchronized void notifyPageStarted(String url) {
        // The options menu is rebuilt on each page start; the view's context must be an
        // AppCompatActivity.
        webView.post(this::invalidateMenu);
    }

    private void invalidateMenu() {
        var activity = (AppCompatActivity) webView.getContext();
        activity.invalidateOptionsMenu();
    }

    private void loadScriptOnUi(String command) {
        webView.loadUrl(command);
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    @JavascriptInterface
    public void onAction(String action) {
        // JavaScript interface methods run on a background thread, so the action is posted to the
        // view's thread; the context must be a MainActivity.
        webView.post(() -> runOnActivity(action));
    }

    private void runOnActivity(String action) {
        var activity = (MainActivity) webView.getContext();
        activity.handleMenuAction(action);
    }

    @JavascriptInterface
    public void onOutput(String output) {
        // Runs on the JavaScript thread; MagicViewProcess.onOutput guards its shared state with
        // its own lock.
        listener.onOutput(output);
    }

    @JavascriptInterface
    public void onToast(String message) {
        Toast.makeText(webView.getContext(), message, Toast.LENGTH_LONG).show();
    }
}
