package app.errors;

/**
 * Unchecked, so callers need not declare it.
 */
public class ValueException extends RuntimeException {
    public ValueException(String message) { super(message); }
}
