/*
 * Builds colors that depend on selection: a ColorStateList and a StateListDrawable that use one
 * color for a selected view and another otherwise. It also looks up a color from the current
 * theme.
 */
package app.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import org.rennoro.xp.R;

public class ThemeColors 
{
	private final static int[] SELECTED_STATE = new int[]
	{
		android.R.attr.state_selected
	};
	
	private final static int[] EMPTY_STATE = new int[0];
	
	public static ColorStateList createColorStateList(int selectedColor, int baseColor)
    {
		// Order matters because the first matching spec wins. The empty state matches every view,
		// so it has to come last.
		int[][] states = new int[][] { SELECTED_STATE, EMPTY_STATE };
		int[] colors = new int[] { selectedColor, baseColor };
		return new ColorStateList(states, colors);
    }
	
	public static StateListDrawable createHighlightDrawable(Context context)
	{
		int highlightColor = resolveThemeColor(context, R.attr.colorControlHighlight);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(SELECTED_STATE, new ColorDrawable(highlightColor));
		// StateListDrawable follows the same first-match rule: selected views get the highlight,
		// and all others get transparent.
		drawable.addState(EMPTY_STATE, new ColorDrawable(Color.TRANSPARENT));
		return drawable;		
	}
	
	public static ColorStateList createDefaultColorStateList(Context context)
	{
    	int baseColor = ContextCompat.getColor(context, R.color.grey_50);
    	int selectedColor = ContextCompat.getColor(context, R.color.blue_grey_50);
    	return createColorStateList(selectedColor, baseColor);
	}
    
	public static int resolveThemeColor(Context context, int colorAttr)
	{
		TypedValue typedValue = new TypedValue();
		context.getTheme().resolveAttribute(colorAttr, typedValue, true);
		// Returns the raw data word of the resolved value and reads it as an ARGB color.
		return typedValue.data;
	}
}
