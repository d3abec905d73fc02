/*
 * Holds one integer resource identifier constant used for the status bar.
 */
package res.ids;

/**
 * Resource identifiers.
 */
public final class ResIds {

	public static final int STATUS_BAR_ID = 0x7f090233;
}
