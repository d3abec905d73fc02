/*
 * Lets code give a target integer bounds and a Drawable, and ask whether it has a shadow.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowTarget {
    /**
     * 设置bounds边界
     */
    void setBounds(int left, int top, int right, int bottom);

    /**
     * @return 是否有阴影
     */
    public boolean hasShadow();

    /**
     * 设置Drawable
     */
    void setDrawable(Drawable drawable);
}
