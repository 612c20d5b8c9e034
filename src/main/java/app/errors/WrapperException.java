package app.errors;

public final class WrapperException extends Exception {
    /**
     * @param message high-level description
     * @param cause   the original exception
     */
    public WrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Convenience constructor if no custom message is needed.
     */
    public WrapperException(Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
