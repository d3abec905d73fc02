package span;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;

/**
 * The debugger's current line in the editor. The icon tells a call or redo port from an exit or
 * fail port, and is dimmed for a frame below the one the debugger stopped in.
 */
public class CurrentLineSpan extends AnnotationSpan
{
	private final int port;
	private final boolean suspended;

	public CurrentLineSpan(int port, boolean suspended)
	{
		this.port = port;
		this.suspended = suspended;
	}

	@Override
	public Drawable getIcon()
	{
		int id = (port & 0x30) != 0 ? R.drawable.debug_frame_retry : R.drawable.debug_frame_active;
		Drawable icon = AppCompatResources.getDrawable(App.getAppContext(), id).mutate();
		icon.setAlpha(suspended ? 255 : 115);
		return icon;
	}

	@Override
	public String getMessage()
	{
		return App.getAppContext().getString(R.string.debug_current_line);
	}

	@Override
	public int getSeverity()
	{
		return -2;
	}
}
