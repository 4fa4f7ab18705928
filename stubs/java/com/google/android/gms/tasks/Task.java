package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task (Google Sign-In is not part of this project): an
 * already completed task holding a result or the exception it failed with.
 */
public final class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The result; throws the failure when it is of the given type, else an IllegalStateException. */
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        if (exception == null) {
            return result;
        }
        if (type.isInstance(exception)) {
            throw type.cast(exception);
        }
        throw new IllegalStateException(exception);
    }
}
