package views;

/**
 * A page that tells whether its background is light.
 */
public interface GestureSupport {
    boolean isLightBackground();
}
