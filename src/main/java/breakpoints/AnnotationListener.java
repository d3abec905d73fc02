/*
 * Receives breakpoint changes from AnnotationManager; the selection callback has an empty default,
 * so implementers may ignore it.
 */
package breakpoints;

public interface AnnotationListener {
    void onAnnotationAdded(Annotation annotation);

    void onAnnotationRemoved(Annotation annotation);

    void onAnnotationUpdated(Annotation annotation);

    default void onAnnotationSelected(Annotation annotation) {
    }
}
