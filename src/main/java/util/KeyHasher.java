package util;

/**
 * Hashing and matching of path elements, for paths whose elements lack their own.
 */
public interface KeyHasher {
    int hash(Object item);

    boolean matches(Object a, Object b);
}
