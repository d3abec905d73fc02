/*
 * Icon and color helpers for text views. It loads drawables as separate mutable copies sized as
 * menu icons, tints them from colors, color resources or theme attributes, and sets them as a text
 * view's start compound drawable. It also builds three-state color lists and a selection
 * highlight. A touch listener reports which compound drawable a finger went down on. Theme lookups
 * fall back to color 0, or to null, when an attribute is not in the theme.
 */
package app.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import org.rennoro.xp.R;

public class TintUtils 
{
	/**
	 * Subclasses implement onDrawableClicked. side is the index into getCompoundDrawables: 0 left,
	 * 1 top, 2 right, 3 bottom.
	 */
	public abstract static class DrawableTouchListener implements View.OnTouchListener 
	{	
		protected abstract void onDrawableClicked(View view, int side);

		@Override
		public boolean onTouch(View view, MotionEvent event) 
		{
			// Only ACTION_DOWN is examined. The touch is consumed only when it lands on a
			// drawable; otherwise the method returns false and the view handles it normally.
			switch (event.getAction()) 
			{
			case MotionEvent.ACTION_DOWN:
				TextView textView = (TextView) view;
				Drawable[] drawables = textView.getCompoundDrawables();
				
				// getX and getY are relative to the view, which matches the rectangles computed
				// below.
				int x = (int)event.getX();
				int y = (int)event.getY();
				
				for (int i = 0; i < drawables.length; i++)
				{
					if (drawables[i] != null)
					{
						Rect rect = computeDrawableRect(i, drawables[i], textView);				
						if (rect.contains(x, y))
						{
							onDrawableClicked(view, i); return true;
						}
					}
				}
				break;
			}
			return false;
		}
		
		/**
		 * Works out where the drawable is drawn: against the padding edge on its own side, centred
		 * on the other axis, and keeping the size of its bounds. For example, a 40x40 right
		 * drawable in a 300x100 view with right padding 10 covers x 250 to 290 and y 30 to 70.
		 */
		private Rect computeDrawableRect(int side, Drawable drawable, View view)
		{
			Rect inRect = drawable.getBounds();
			Rect outRect = new Rect(inRect);
			
			int x = 0, y = 0;
			
			switch (side)
			{
			case 0:	//left
				x = view.getPaddingLeft();
				y = view.getHeight() / 2 - inRect.height() / 2;
				outRect.offsetTo(x, y);
				break;
			case 1:	//top
				x = view.getWidth() / 2 - inRect.width() / 2;
				y = view.getPaddingTop();
				outRect.offsetTo(x, y);
				break;
			case 2:	//right						
				x = view.getWidth() - view.getPaddingRight() - inRect.width();
				y = view.getHeight() / 2 - inRect.height() / 2;
				outRect.offsetTo(x, y);
				break;
			case 3:	//bottom
				x = view.getWidth() / 2 - inRect.width() / 2;
				y = view.getHeight() - view.getPaddingBottom() - inRect.height();
				outRect.offsetTo(x, y);
				break;
			}
			
			return outRect;
		}
	}
	
	private final static int[] SELECTED_STATE = new int[]
	{
		android.R.attr.state_selected
	};
	
	/**
	 * The negated attribute matches views that are not enabled.
	 */
	private final static int[] DISABLED_STATE = new int[]
	{
		-android.R.attr.state_enabled
	};
	
	private final static int[] EMPTY_STATE = new int[0];

	public static ColorStateList createColorStateList(int disabledColor, int selectedColor, int baseColor)
    {
		// The first matching spec wins, so a disabled view gets disabledColor even when it is
		// selected. The empty state is the fallback.
		int[][] states = new int[][] { DISABLED_STATE, SELECTED_STATE, EMPTY_STATE };
		int[] colors = new int[] { disabledColor, selectedColor, baseColor };
		return new ColorStateList(states, colors);
    }
	
	public static StateListDrawable createHighlightDrawable(Context context)
	{
		int highlightColor = resolveThemeColor(context, R.attr.colorControlHighlight);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(SELECTED_STATE, new ColorDrawable(highlightColor));
		drawable.addState(EMPTY_STATE, new ColorDrawable(Color.TRANSPARENT));
		return drawable;		
	}
	
	/**
	 * The base and disabled colors both come from the attribute's color state list. The selected
	 * color comes from colorPrimary.
	 */
	public static ColorStateList createIconColorStateList(Context context, int colorAttr)
	{
    	int baseColor = resolveThemeDefaultColor(context, colorAttr);
    	int selectedColor = resolveThemeColor(context, R.attr.colorPrimary);
    	int disabledColor = resolveThemeStateColor(context, colorAttr);
    	return createColorStateList(disabledColor, selectedColor, baseColor);
	}
	
	public static Drawable createMenuIcon(Context context, int iconResId)
	{
		Drawable drawable = AppCompatResources.getDrawable(context, iconResId);
    	
		Drawable.ConstantState state = drawable.getConstantState();
		
		// newDrawable from the constant state gives a separate instance, and mutate keeps a tint
		// on it from reaching other users of the same resource.
		Drawable icon = DrawableCompat.wrap(state != null ? state.newDrawable() : drawable).mutate();
		
		// The bounds are set here because setCompoundDrawablesRelative uses a drawable's existing
		// bounds as its size.
		int size = context.getResources().getDimensionPixelSize(R.dimen.design_navigation_icon_size);
    	icon.setBounds(0, 0, size, size);
    	return icon;			
	}
	
	public static Drawable tintDrawableWithColor(Context context, int resId, int iconColorResId)
	{
		Drawable drawable = createMenuIcon(context, resId);
		
    	int color = ContextCompat.getColor(context, iconColorResId);
    	// SRC_IN paints each pixel in the given color while keeping the pixel's alpha.
    	drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
		
    	return drawable;
	}
	
	public static Drawable tintDrawableWithAttr(Context context, int resId, int styleAttr)
	{
		Drawable drawable = createMenuIcon(context, resId);
		
    	int color = resolveThemeDefaultColor(context, styleAttr);
    	DrawableCompat.setTint(drawable, color);
    	return drawable;
	}
	
	public static Drawable tintDrawableWithColorRes(Context context, int resId, int colorResId)
	{
		Drawable drawable = createMenuIcon(context, resId);
		
    	int color = ContextCompat.getColor(context, colorResId);
    	DrawableCompat.setTint(drawable, color);
    	return drawable;
	}
	
	private static int resolveThemeColor(Context context, int styleAttr)
	{
		TypedValue typedValue = new TypedValue();
		// Returns 0 when the attribute is not in the theme; as a color, 0 is fully transparent.
		if (!context.getTheme().resolveAttribute(styleAttr, typedValue, true))
			return 0;
		
		return typedValue.data;
	}
	
	private static ColorStateList resolveThemeColorStateList(Context context, int styleAttr)
	{
		TypedValue typedValue = new TypedValue();
		if (!context.getTheme().resolveAttribute(styleAttr, typedValue, true))
			return null;
		
		// Loads the resource the attribute refers to, so the attribute should point at a color or
		// color-state-list resource.
		return AppCompatResources.getColorStateList(context, typedValue.resourceId);
	}
	
	private static int resolveThemeDefaultColor(Context context, int styleAttr)
	{
		ColorStateList colorStateList = resolveThemeColorStateList(context, styleAttr);
		if (colorStateList != null)
			return colorStateList.getDefaultColor();
		
		return 0;
	}
	
	private static int resolveThemeStateColor(Context context, int styleAttr)
	{
		ColorStateList colorStateList = resolveThemeColorStateList(context, styleAttr);
		if (colorStateList != null)
			return colorStateList.getColorForState(DISABLED_STATE, colorStateList.getDefaultColor());
		
		return 0;
	}
	
	public static void setStartDrawable(TextView view, Drawable drawable)
	{
		TextViewCompat.setCompoundDrawablesRelative(view, drawable, null, null, null);
	}

	/**
	 * colorAttr is resolved as a theme attribute, not used as a resource id.
	 */
	public static void setStartDrawableTinted(TextView view, int iconSource, int colorAttr)
	{
		// Only the default color of the attribute's list is used, not its per-state colors.
		setStartDrawable(view, tintDrawableWithAttr(view.getContext(), iconSource, colorAttr));
	}
	
	public static void setStartDrawableWithTint(TextView view, int iconSource, ColorStateList tint)
	{
		Context context = view.getContext();
		Drawable icon = createMenuIcon(context, iconSource);
    	// A tint list lets the icon follow the text view's drawable state, for example a list
    	// built by createColorStateList.
    	DrawableCompat.setTintList(icon, tint);	    	
    	setStartDrawable(view, icon);
	}
		
	public static void setStartDrawableWithColor(TextView view, int iconSource, int color)
	{
		Context context = view.getContext();
		Drawable icon = createMenuIcon(context, iconSource);
    	DrawableCompat.setTint(icon, color);	    	
    	setStartDrawable(view, icon);
	}
	
	public static void setStartDrawableWithColorRes(TextView view, int iconSource, int colorResId)
	{
		int color = ContextCompat.getColor(view.getContext(), colorResId);
		setStartDrawableWithColor(view, iconSource, color);
	}
	
	public static void setStartDrawableWithAlpha(TextView view, int iconSource, int colorResId, int alpha)
	{
		Context context = view.getContext();
		Drawable drawable = createMenuIcon(context, iconSource);
		// setAlpha takes a value from 0 to 255, and both the alpha and the tint are applied to the
		// same copy.
		drawable.setAlpha(alpha);
		int color = ContextCompat.getColor(view.getContext(), colorResId);
    	DrawableCompat.setTint(drawable, color);	    	
    	setStartDrawable(view, drawable);
	}
}
