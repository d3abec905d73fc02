/*
 * Static interpolation helpers for floats and ints, plus shared interpolator instances for
 * animations.
 */
package app.anim;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class AnimUtils {
  
  /**
   * v is not clamped: 0 gives start, 1 gives end, and other values extrapolate; lerp(10, 20, 0.25)
   * is 12.5.
   */
  public static float lerp(float start, float end, float v) {
    return start + v * (end - start);
  }
  
  public static float clampedLerp(float start, float end,
                                  float min, float max, float v) {
    if (v < min) {
      return start;
    } else if (v > max) {
      return end;
    } else {
      // Rescales v from [min, max] to [0, 1]: with min 2, max 4 and v 3, t is 0.5, so start 0 and
      // end 100 yield 50.
      float t = (v - min) / (max - min);
      return lerp(start, end, t);
    }
  }
  
  public static int lerpInt(int start, int end, float t) {
    return start + Math.round(t * (end - start));
  }
  
  public static final TimeInterpolator 
    linear = new LinearInterpolator(),
    fastOutSlowIn = new FastOutSlowInInterpolator(),
    fastOutLinearIn = new FastOutLinearInInterpolator(),
    linearOutSlowIn = new LinearOutSlowInInterpolator(),
    decelerate = new DecelerateInterpolator();

}
