/*
 * Hosts the console editor inside a vertical scroll view, with an optional horizontal scroller,
 * and supplies the menu, preference and lifecycle hooks for a launch whose solver is a
 * ConsoleView2. attach must come first: it finds the child views, colours the background, sets the
 * wrap mode, hands the launch to ConsoleEdit, places the floating button and subscribes to the
 * event hub. Most other methods reach the session, process and engine through the editor's launch.
 * Menu items not handled here go on to ConsoleEdit. A document picked through request code 1436
 * becomes a consult query sent to the session.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.preference.PreferenceManager;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.config.ProgramConfig;

import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.core.MessageListener;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

import app.debug.ui.ProcessRegistry;

import org.rennoro.xp.R;
import org.rennoro.xp.debug.DebugSheet;

import prolog.PrologEngine;
import prolog.PrologModule;

import runtime.ProcessContext;

import app.common.ActivityUtils;
import app.common.ThemeColors;

import views.GestureSupport;

public class ConsoleView extends FrameLayout
        implements MenuFeature, GestureSupport, MessageListener {

    private ConsoleEdit consoleEdit;
    private ScrollView verticalScroll;
    private HorizontalScrollView horizontalScroll;
    private boolean lightBackground;
    private GestureDetectorCompat gestureDetector;

//--interface-----------------------------------------------------------------

    public ConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void prepareMenu(Menu menu) {
        // Consult follows canConsult; share needs an attached process whose engine is idle.
        menu.findItem(R.id.action_consult).setVisible(canConsult());
        menu.findItem(R.id.action_share).setVisible(!getProcess().isDetached() && getEngine().isIdle());
        consoleEdit.prepareMenu(menu);
    }

    @Override
    public boolean isLightBackground() {
        return lightBackground;
    }

    @Override
    public void attach(Context context, LaunchSpec launch) {
        verticalScroll = findViewById(R.id.vertical_scroll);
        horizontalScroll = findViewById(R.id.horizontal_scroll);
        int backgroundColor = ThemeColors.resolveThemeColor(context, R.attr.colorBackgroundConsole);
        verticalScroll.setBackgroundColor(backgroundColor);
        horizontalScroll.setBackgroundColor(backgroundColor);
        // Luminance of 0.5 or more counts as light, so white (1.0) is light and black (0.0) is
        // dark.
        lightBackground = ColorUtils.calculateLuminance(backgroundColor) >= 0.5;
        consoleEdit = findViewById(R.id.console_edit);
        // The editor is moved into its wrap layout before the launch text is loaded into it.
        applyLineWrap();
        consoleEdit.attachLaunch(context, launch);
        FloatingActionButton button = findViewById(R.id.fab);
        ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity =
                ProcessRegistry.getInstance().hasDebugTarget() ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.END;
        consoleEdit.setFloatingActionButton(button);
        // Unsubscribed in removeLaunch, after the process closes, or when the view goes.
        EventHub.getInstance().addMessageListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventHub.getInstance().removeMessageListener(this);
    }

    @Override
    public LaunchSpec getLaunch() {
        return consoleEdit.getLaunch();
    }

    @Override
    public int getMenuResource() {
        return R.menu.console_menu;
    }

    @Override
    public void onPreferenceChanged(SharedPreferences pref, String key) {
        consoleEdit.onPreferenceChanged(pref, key);
        if (key.equals("pref_line_wrap"))
            applyLineWrap();
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        if (itemId == R.id.action_remove) { confirmClose(); return true; }
        if (itemId == R.id.action_share) { share(); return true; }
        if (itemId == R.id.action_consult) { pickDocument(); return true; }
        // Ids not handled here go to the editor, which answers suspend and resume.
        return consoleEdit.onMenuItem(itemId);
    }

    @Override
    public boolean onCommand(int requestCode, String path) {
        // 1436 is the request code pickDocument passes to the file picker.
        if (requestCode == 1436) {
            onDocumentPicked(path);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        consoleEdit.onPause();
    }

    @Override
    public void onResume() {
        consoleEdit.onResume();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        // Needs attach first, since the scroll views are found there. A gesture the external
        // detector consumes is not passed to the view's own touch handling.
        gestureDetector = new GestureDetectorCompat(getContext(), listener);
        View.OnTouchListener touchListener = (view, event) -> onScrollTouch(view, event);
        verticalScroll.setOnTouchListener(touchListener);
        horizontalScroll.setOnTouchListener(touchListener);
        consoleEdit.setOnTouchListener(touchListener);
    }

//--MessageListener-----------------------------------------------------------

    @Override
    public void onMessage(MessageEvent event) {
        // Only a DebugSheet message with type 16 and extra 256 moves the button: to the top end
        // while the sheet is visible, otherwise to the bottom end. Fresh WRAP_CONTENT params
        // replace the old ones.
        if (event.getSource() instanceof DebugSheet && event.getType() == 16 && event.getExtra() == 256) {
            ImageButton button = findViewById(R.id.fab);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = ((DebugSheet) event.getSource()).getVisibility() == View.VISIBLE
                    ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.END;
            button.setLayoutParams(params);
        }
    }

//--non-public methods--------------------------------------------------------

    private void sendInput(String text) {
        // The text goes to the session's onOutput, as if typed.
        getSession().onOutput(text);
    }

    private void close() {
        getProcess().close(() -> removeLaunch());
    }

    private void consultFile(String path) {
        // Quotes are doubled so the path stays a single quoted atom
        sendInput(String.format("['%s'].\n", path.replace("'", "''")));
    }

    private void removeLaunch() {
        // Drops the hub subscription before the registry stops and removes the launch.
        EventHub.getInstance().removeMessageListener(this);
        ProcessRegistry.getInstance().stopAndRemove(getLaunch());
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        close();
    }

    /**
     * Does nothing; the dialog's own button handling dismisses it.
     */
    private static void onDiscard(DialogInterface dialog, int which) {
    }

    private boolean onScrollTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void pickDocument() {
        ActivityUtils.startFilePicker(getActivity(), Intent.ACTION_OPEN_DOCUMENT, 1436);
    }

    private void confirmClose() {
        // A quiet close skips the dialog; otherwise the user confirms through a dialog naming the
        // launch title.
        if (getProcess().canCloseQuietly())
            close();
        else
            new AlertDialog.Builder(getContext())
                    .setMessage(String.format(getContext().getString(R.string.close_this), getLaunch().getTitle()))
                    .setPositiveButton(R.string.close, (dialog, which) -> onCloseConfirmed(dialog, which))
                    .setNegativeButton(R.string.discard, (dialog, which) -> onDiscard(dialog, which))
                    .show();
    }

    private void share() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Shares the whole session text as plain text through a chooser.
        intent.putExtra(Intent.EXTRA_TEXT, getSession().text.toString());
        getActivity().startActivity(Intent.createChooser(intent, getContext().getString(R.string.share_with)));
    }

    private void onDocumentPicked(String path) {
        consultFile(path);
    }

    // Moves the editor in or out of the horizontal scroller
    private void applyLineWrap() {
        // Whether horizontal_scroll is in the hierarchy shows the current mode, so repeated calls
        // change nothing. With wrap, the editor fills the width directly inside the vertical
        // scroll; without, it takes its content width inside the horizontal scroller. Each branch
        // removes a view from its old parent before adding it elsewhere, since a view may have
        // only one parent; the horizontalScroll field keeps the detached scroller for re-adding.
        if (getLineWrap()) {
            if (findViewById(R.id.horizontal_scroll) == null)
                return;
            consoleEdit.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            horizontalScroll.removeView(consoleEdit);
            verticalScroll.removeView(horizontalScroll);
            verticalScroll.addView(consoleEdit);
        } else {
            if (findViewById(R.id.horizontal_scroll) != null)
                return;
            consoleEdit.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            verticalScroll.removeView(consoleEdit);
            horizontalScroll.addView(consoleEdit);
            verticalScroll.addView(horizontalScroll);
        }
    }

//--helper methods------------------------------------------------------------

    private AppCompatActivity getActivity() {
        return (AppCompatActivity) getContext();
    }

    private ProgramConfig getConfig() {
        return (ProgramConfig) getLaunch().getDescriptor();
    }

    private PrologEngine getEngine() {
        return getProcess().getEngine();
    }

    private boolean getLineWrap() {
        // Line wrap is off unless the preference is set.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_line_wrap", false);
    }

    private ProcessContext getProcess() {
        return getSession().getHost();
    }

    private ConsoleView2 getSession() {
        return (ConsoleView2) getLaunch().getSolver();
    }

    private boolean isSessionReady() {
        return getSession().isReadyForInput();
    }

    private boolean canConsult() {
        // Consult needs a Repl program, a consult predicate and a session ready for input.
        return "Repl".equals(getConfig().getCategory()) && hasConsultPredicate() && isSessionReady();
    }

    private boolean hasConsultPredicate() {
        // A detached process reports false without consulting its engine. Otherwise the current
        // module is searched for the '.'/2 predicate that the list form sent by consultFile calls.
        if (getProcess().isDetached())
            return false;
        PrologModule module = getEngine().getCurrentModule();
        return module.lookupPredicate(module.getDatabase().addFunctor(".", 2)) != null;
    }
}
