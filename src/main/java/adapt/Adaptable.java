package adapt;

/**
 * An object that hands out views of itself (or of what it stands for) by type.
 */
public interface Adaptable {

    /** @return an object of the given type for this one, or null. */
    <T> T getAdapter(Class<T> adapter);
}
