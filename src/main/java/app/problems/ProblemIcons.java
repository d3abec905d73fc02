/*
 * Holds per-severity resources as parallel three-entry arrays of colors, black icons and colored
 * icons. A static initializer loads the colored icons into severityDrawables once, through the
 * application context, when the class is first used.
 */
package app.problems;

import android.graphics.drawable.Drawable;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;

import androidx.appcompat.content.res.AppCompatResources;

public class ProblemIcons
{
	public static final int[] severityColors = {
		R.color.blue_500,
		R.color.amber_600,
		R.color.red_500
	};
	
	public static final int[] severityIconsBlack = {
		R.drawable.info_black,
		R.drawable.warning_black,
		R.drawable.error_black
	};
	
	public static final int[] severityIconsColor = {
		R.drawable.info_blue,
		R.drawable.warning_yellow,
		R.drawable.error_red
	};
	
	public static final Drawable[] severityDrawables = new Drawable[3];
	
	private static Drawable loadDrawable(int id)
	{
		return AppCompatResources.getDrawable(App.getAppContext(), id);
	}
	
	static
	{
		for(int i = 0; i < 3; i++)
			severityDrawables[i] = loadDrawable(severityIconsColor[i]);
	}
}
