/*
 * A WebView that shows a launch's page and offers back, forward, suspend, resume and remove
 * actions. attach() must run first, because it stores the LaunchSpec from which the session,
 * process and engine are all looked up. attach() also wires a WebBridge into page scripts, the
 * WebViewClient and the session. Removal asks for confirmation only while the process is still
 * running, then posts the registry removal to the process. Touches reach a gesture detector once
 * setExtGestureListener has been called.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import app.debug.ui.ProcessRegistry;

import runtime.ProcessContext;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

import org.rennoro.xp.R;

import prolog.PrologEngine;

public class WebViewEx extends WebView implements MenuFeature {
    @SuppressWarnings("unused")
    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Counts as stopped only when idle with a result of 0 or 4.
     */
    private static boolean isEngineStopped(PrologEngine engine) {
        return engine.isIdle() && (engine.getResult() == 0 || engine.getResult() == 4);
    }

    private PrologEngine getEngine() {
        return getProcess().getEngine();
    }

    private ProcessContext getProcess() {
        return getSession().getHost();
    }

    /**
     * Throws ClassCastException if the launch's solver is not a MagicViewProcess. Before attach,
     * launch is null and the lookup throws NullPointerException.
     */
    private MagicViewProcess getSession() {
        return (MagicViewProcess) getLaunch().getSolver();
    }

    private void removeWhenDone() {
        // The removal is posted to the process rather than done directly here.
        getProcess().post(this::removeLaunch);
    }

    private void removeLaunch() {
        ProcessRegistry.getInstance().stopAndRemove(getLaunch());
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        removeWhenDone();
    }

    /**
     * Leaves the launch in place; the dialog just closes.
     */
    private static void onDiscardClicked(DialogInterface dialog, int which) {
    }

    private boolean handleTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private LaunchSpec launch;
    private GestureDetectorCompat gestureDetector;

    private void confirmRemove() {
        // A finished process or a stopped engine is removed without asking.
        if (!getProcess().isFinished() && !isEngineStopped(getEngine())) {
            new AlertDialog.Builder(getContext())
                    .setMessage(String.format(getContext().getString(R.string.close_this), getLaunch().getTitle()))
                    .setPositiveButton(R.string.close, this::onCloseConfirmed)
                    .setNegativeButton(R.string.discard, WebViewEx::onDiscardClicked)
                    .show();
        } else
            removeWhenDone();
    }

    private void resumeEngine() {
        getEngine().resume();
    }

    private void suspendEngine() {
        getEngine().suspend(0);
    }

    @Override
    public void prepareMenu(Menu menu) {
        menu.findItem(R.id.action_go_back).setVisible(canGoBack());
        menu.findItem(R.id.action_go_forward).setVisible(canGoForward());
        // Suspend and resume show only while the process runs, and only as the engine allows.
        menu.findItem(R.id.action_suspend).setVisible(!getProcess().isFinished() && getEngine().canSuspend());
        menu.findItem(R.id.action_resume).setVisible(!getProcess().isFinished() && getEngine().canResume());
        // Remove is hidden only for the launch whose descriptor name equals the welcome string,
        // and then only while exactly one launch counts as running.
        menu.findItem(R.id.action_remove).setVisible(!getLaunch().getDescriptor().getName().equals(getContext().getString(R.string.welcome)) || ProcessRegistry.getInstance().countRunning() != 1);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void attach(Context context, LaunchSpec launchSpec) {
        launch = launchSpec;
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = getSettings();
        // Scripts, automatic image loading and DOM storage are enabled for the page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        WebBridge bridge = new WebBridge(this, getSession());
        // One bridge serves page scripts under the name PL, the WebViewClient and the session.
        addJavascriptInterface(bridge, "PL");
        setWebViewClient(new BridgeWebViewClient(bridge));
        getSession().attachWebView(bridge);
    }

    @Override
    public LaunchSpec getLaunch() {
        return launch;
    }

    @Override
    public int getMenuResource() {
        return R.menu.web_menu;
    }

    @Override
    public void onPreferenceChanged(SharedPreferences pref, String key) {
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // Unknown ids return false so the caller can handle them.
        if (itemId == R.id.action_go_back)
            goBack();
        else if (itemId == R.id.action_go_forward)
            goForward();
        else if (itemId == R.id.action_remove)
            confirmRemove();
        else if (itemId == R.id.action_suspend)
            suspendEngine();
        else if (itemId == R.id.action_resume)
            resumeEngine();
        else
            return false;
        return true;
    }

    @Override
    public boolean onCommand(int requestCode, String path) {
        // No commands are handled here.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        // The touch listener is set together with the detector, so handleTouch never runs without
        // one.
        gestureDetector = new GestureDetectorCompat(getContext(), listener);
        setOnTouchListener(this::handleTouch);
    }
}
