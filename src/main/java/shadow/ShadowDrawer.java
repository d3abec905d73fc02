/*
 * Paints soft shadow pieces on an Android Canvas. drawCorner fills a pie slice with a radial
 * gradient, and drawEdge fills a rectangle with a vertical linear gradient; each draws under a
 * caller-given Matrix between save and restore. setShadowColor derives the three alpha levels that
 * both gradients use. The colour and stop arrays are static and rewritten on each draw, and both
 * draw methods change the RectF they are given in place.
 */
package shadow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import androidx.core.graphics.ColorUtils;

/**
 * Shadow绘制工具
 */
public class ShadowDrawer {

  private final Paint edgePaint;
  private final Paint cornerPaint;
  private final Paint shadowPaint;

  // 边缘位置的shader在开始/中间/结束的颜色
  private int startColor;
  private int midColor;
  private int endColor;

  /**
   * Entries 0 and 3 stay fixed while drawCorner overwrites entries 1 and 2 on every call. Being
   * static, the array is shared by all instances.
   */
  private static final float[] radialStops = {0f, 0f, 0.5f, 1f};//角落弧线渐变的位置，和radialColors长度一致
  private static final float[] linearStops = {0f, 0.5f, 1f};//边缘直线渐变的位置，和linearColors长度一致
  private final Path path = new Path();
  private static final int[] radialColors = new int[4];
  private static final int[] linearColors = new int[3];
  private Paint clipPaint= new Paint();

  public ShadowDrawer() {
    this(Color.BLACK);
  }

  public ShadowDrawer(int shadowColor) {
    // shadowPaint must exist before setShadowColor runs, because that method sets its colour.
    shadowPaint = new Paint();
    setShadowColor(shadowColor);
    clipPaint.setColor(Color.TRANSPARENT);
    cornerPaint = new Paint(Paint.DITHER_FLAG);
    cornerPaint.setStyle(Paint.Style.FILL);
    edgePaint = new Paint(cornerPaint);

  }

  /**
   * 绘制阴影的角落
   *
   * @param canvas      画布
   * @param savedMatrix 应用到画布的matrix
   * @param bounds      绘制区域
   * @param offset      渐变偏移
   * @param startAngle  开始角度
   * @param sweepAngle  需要绘制的角度，负值时反转渐变颜色
   */
  public void drawCorner(Canvas canvas, Matrix savedMatrix, RectF bounds, int offset,
                  float startAngle, float sweepAngle) {
    // A negative sweep swaps the colour order so the shadow darkens outward, and it also skips the
    // pie clip and the growth of the bounds below.
    final boolean reversed = sweepAngle < 0;
    final Path path = this.path;
    int centerColor = startColor;
    int midColor = this.midColor;
    int endColor = this.endColor;

    if (reversed) {
      radialColors[0] = Color.TRANSPARENT;
      radialColors[1] = endColor;
      radialColors[2] = midColor;
      radialColors[3] = centerColor;
    }else{
      path.rewind();
      //移动到圆心
      path.moveTo(bounds.centerX(), bounds.centerY());
      path.arcTo(bounds, startAngle, sweepAngle); // 画出弧线
      path.close();//关闭，形成扇形而不是弧线
      // A negative inset grows every side by offset, so a 20-wide box with offset 10 becomes 40
      // wide; the caller's RectF is changed.
      float inset = -offset;
      bounds.inset(inset, inset);// 向外扩展绘制区域

      radialColors[0] = Color.TRANSPARENT;
      radialColors[1] = centerColor;
      radialColors[2] = midColor;
      radialColors[3] = endColor;
    }
    float radius =bounds.width()/2;

    // 防止 radius = 0 后 RadialGradient 出现异常。
    if (radius <=0) return;

    // Places the first coloured stop at the original arc's edge. A radius of 20 after growing by
    // offset 10 gives 1 - 10/20 = 0.5, and the next stop lands halfway to the rim, at 0.75.
    final float stopToShadowLength = 1 - offset / radius;
    // 渐变开始的位置
    radialStops[1] = stopToShadowLength;
    // 取剩余部分的中点
    radialStops[2] =  (1f - stopToShadowLength)/2+stopToShadowLength;

    //圆形渐变色
    RadialGradient gradient = new RadialGradient(bounds.centerX(), bounds.centerY(),//圆点
        radius, radialColors, radialStops, Shader.TileMode.CLAMP);
    cornerPaint.setShader(gradient);

    //================绘制与剪切=============
    //保存状态
    canvas.save();
    //应用矩阵
    canvas.concat(savedMatrix);
    // 按宽高比在Y轴方向缩放
    canvas.scale(1, bounds.height() / bounds.width());

    //剪切掉扇形区域
    if (!reversed){
      // DIFFERENCE removes the original pie, so only the ring added by the growth receives shadow;
      // restore drops the clip again.
      canvas.clipPath(path, Region.Op.DIFFERENCE);
      canvas.drawPath(path,clipPaint);
    }

    //画边角扇形
    canvas.drawArc(bounds, startAngle, sweepAngle, true, cornerPaint);

    //恢复状态
    canvas.restore();
  }

  /**
   * 绘制阴影边缘的矩形
   */
  public void drawEdge(Canvas canvas, Matrix savedMatrix, RectF bounds, int offset) {
    // The net effect raises top by offset and leaves bottom unchanged: top 100, bottom 110 and
    // offset 8 give top 92, bottom 110.
    bounds.bottom = bounds.bottom + offset;
    //Y轴向上偏移
    bounds.offset(0,-offset);

    // The reversed order makes the strip fully transparent at the top and darkest at the bottom.
    linearColors[0] = endColor;//结束颜色
    linearColors[1] = midColor;//中间颜色
    linearColors[2] = startColor;//开始颜色

    //纵向渐变
    LinearGradient linearGradient =new LinearGradient(
        bounds.left, bounds.top,//开始点
        bounds.left, bounds.bottom,//结束点
        linearColors, linearStops, Shader.TileMode.CLAMP);//重复方式：截断模式

    edgePaint.setShader(linearGradient);

    //保存状态
    canvas.save();
    //应用矩阵
    canvas.concat(savedMatrix);
     //绘制阴影矩形
    canvas.drawRect(bounds, edgePaint);
    //恢复状态
    canvas.restore();
  }

  /**阴影画笔*/
  public Paint getShadowPaint() {
    return shadowPaint;
  }

  /** 设置阴影颜色，然后折算其他颜色*/
  public void setShadowColor(int shadowColor) {
    // Only the alpha changes and the RGB is kept: black becomes 0x44000000, 0x14000000 and fully
    // transparent.
    startColor = ColorUtils.setAlphaComponent(shadowColor, 0x44);
    midColor= ColorUtils.setAlphaComponent(shadowColor, 0x14);
    endColor= ColorUtils.setAlphaComponent(shadowColor, 0x00);
    shadowPaint.setColor(startColor);
  }
}
