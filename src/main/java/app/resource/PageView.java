/*
 * Lets a page report whether its background is light.
 */
package app.resource;

public interface PageView {

	boolean isLightBackground();

}
