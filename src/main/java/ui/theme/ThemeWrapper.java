package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

/**
 * The <code>ThemeWrapper</code> wraps a view's context with the style given
 * by its theme overlay attribute and applies the view's theme attribute on top.
 */
public class ThemeWrapper {

    /**
     * Array of attributes to search in when asked to retrieve the theme.
     */
    private static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            R.attr.theme
    };

    /**
     * Array of attributes to search in when asked for the style.
     */
    private static final int[] STYLE_ATTRS = {
            R.attr.materialThemeOverlay
    };

    /**
     * Obtains the resource id of the theme for the calling client.
     *
     * @param context the environment
     * @param attrs the layout attrs of the view
     */
    private static int readThemeAttr(Context context, AttributeSet attrs) {
        // android:theme takes precedence. The second attribute is used only when the first is
        // absent.
        TypedArray a = context.obtainStyledAttributes(attrs, THEME_ATTRS);
        int theme = a.getResourceId(0, 0);
        if (theme == 0) {
            theme = a.getResourceId(1, 0);
        }
        // The id is read before recycle, since the array must not be used afterwards.
        a.recycle();
        return theme;
    }

    /**
     * Wraps the context with the style read by
     * {@link #readStyleAttr(Context, AttributeSet, int, int)}, unless there is
     * none or the context is already wrapped with it.
     *
     * @param context the environment
     * @param attrs the collection of XML attributes
     * @param defStyleAttr the default style attribute
     * @param defStyleRes the default style resource
     * @return the wrapped context, or the given one
     */
    public static Context wrapContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int style = readStyleAttr(context, attrs, defStyleAttr, defStyleRes);
        // Skips wrapping when the context is already a ContextThemeWrapper with this style, so
        // nested views do not stack identical wrappers.
        boolean wrapped = context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == style;
        if (style != 0 && !wrapped) {
            Context themedContext = new ContextThemeWrapper(context, style);
            // the theme attr is read from the original context
            int theme = readThemeAttr(context, attrs);
            if (theme != 0) {
                // With force set to true, the theme's values override those the overlay style set.
                themedContext.getTheme().applyStyle(theme, true);
            }
            return themedContext;
        }
        return context;
    }

    /**
     * Obtains the resource id of the style associated with a view.
     *
     * @param context the environment
     * @param attrs the collection of XML attributes
     * @param defStyleAttr the default style attribute
     * @param defStyleRes the default style resource
     * @see Context#obtainStyledAttributes(AttributeSet, int[], int, int)
     */
    private static int readStyleAttr(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // defStyleAttr and defStyleRes supply the overlay when the layout sets none; 0 means no
        // overlay.
        TypedArray a = context.obtainStyledAttributes(attrs, STYLE_ATTRS, defStyleAttr, defStyleRes);
        int style = a.getResourceId(0,  0);
        a.recycle();
        return  style;
    }
}
