package app.result;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Represents either a success value, stored as the plain value itself, or a
 * {@link Failure} carrying a {@link Throwable}. The static helpers inspect
 * such values.
 *
 * @param <T> the type of the success value
 */
public final class Result<T> implements Serializable {

    public static final class Failure implements Serializable {
        public final Throwable exception;
        public Failure(Throwable exception) {
            this.exception = exception;
        }
        @Override public boolean equals(Object o) {
            // Two failures are equal when their throwables are equal, or when both are null.
            return o instanceof Failure && Intrinsics.areEqual(exception, ((Failure) o).exception);
        }
        @Override public int hashCode() { return exception != null ? exception.hashCode() : 0; }
        @Override public String toString() { return "Failure(" + exception + ")"; }
    }

    /**
     * The value is returned unchanged, so a success is just the plain value, and a value that is
     * itself a Failure reads as a failure.
     */
    public static <T> Object success(Object value) {
        return value;
    }

    // ── State queries ─────────────────────────────────────────────────

    public static boolean isSuccess(Object result) {
        // Anything that is not a Failure counts as success, null included.
        return !(result instanceof Failure);
    }

    public static boolean isFailure(Object result) {
        return result instanceof Failure;
    }

    public static Throwable exceptionOrNull(Object result) {
        // Every success gives null here, including a success whose value is null.
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    // ── Companion ─────────────────────────────────────────────────────

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion Companion = new Companion();
}
