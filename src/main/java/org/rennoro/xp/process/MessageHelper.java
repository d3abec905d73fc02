/*
 * Shows toasts and snackbars and keeps the most recent of each in static fields, so dismissAll can
 * remove whatever is still showing. Snackbar text may use up to the design library's max-lines
 * value.
 */
package org.rennoro.xp.process;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import org.rennoro.xp.R;

public class MessageHelper {

    private static Snackbar lastSnackbar;
    private static Toast lastToast;

    /**
     * Each new message replaces the stored reference, so only the latest toast and snackbar are
     * dismissed.
     */
    public static void dismissAll() {
        if (lastToast != null) {
            lastToast.cancel();
            lastToast = null;
        }
        if (lastSnackbar != null) {
            lastSnackbar.dismiss();
            lastSnackbar = null;
        }
    }

    public static void showSnackbar(View view, String message) {
        showTimedSnackbar(view, message, Snackbar.LENGTH_LONG);
    }

    public static void showTimedSnackbar(View view, String message, int length) {
        lastSnackbar = Snackbar.make(view, message, length);
        TextView textView = lastSnackbar.getView().findViewById(R.id.snackbar_text);
        // Sets the text view's line limit from the design library's integer resource, so long
        // messages wrap to that many lines.
        textView.setMaxLines(view.getResources().getInteger(R.integer.design_snackbar_text_max_lines));
        lastSnackbar.show();
    }

    public static void showToast(Context context, String message) {
        lastToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        lastToast.setGravity(Gravity.CENTER, 0,0);
        lastToast.show();
    }
}
