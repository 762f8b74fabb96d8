package app.errors;

/**
 * Unchecked, so callers need not declare it.
 */
public class StateException extends RuntimeException {
    public StateException(String message) { super(message); }
}
