package app.resource;

/**
 * A callback facility to notify of page change events.
 */
public interface PageChangeListener {

    // called upon page change
    void onPageChanged(int displayedChild, int childCount, PageView page);
}
