package app.resource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the shown page's dot filled. On a light page
 * (isLightBackground) the dots are dark, on a dark page light.
 */
public class PageIndicator extends View implements PageChangeListener {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int displayedChild;
	private int childCount;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onPageChanged(int displayedChild, int childCount, PageView page) {
		this.displayedChild = displayedChild;
		this.childCount = childCount;
		paint.setColor(page.isLightBackground() ? Color.DKGRAY : Color.LTGRAY);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A single page needs no indicator.
		if (childCount < 2) {
			return;
		}
		float radius = getHeight() / 4f;
		float step = radius * 4;
		float x = (getWidth() - step * (childCount - 1)) / 2;
		for (int i = 0; i < childCount; i++, x += step) {
			paint.setStyle(i == displayedChild ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x, getHeight() / 2f, radius, paint);
		}
	}
}
