package app.result;

public final class ResultKt {

    /**
     * Creates a failure from the given throwable.
     */
    public static Object failure(Throwable exception) {
        // For the returned object, Result.isFailure is true and exceptionOrNull gives back this
        // throwable.
        return new Result.Failure(exception);
    }

}
