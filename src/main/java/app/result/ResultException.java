package app.result;

/**
 * An unchecked exception with an optional message.
 */
public final class ResultException extends RuntimeException {
    /**
     * Without a message, getMessage returns null, as with any Throwable.
     */
    public ResultException() { super(); }
    public ResultException(String message) { super(message); }
}
