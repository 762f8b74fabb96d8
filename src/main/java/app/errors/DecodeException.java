package app.errors;

/**
 * Unchecked, so callers need not declare it.
 */
public class DecodeException extends RuntimeException {
    public DecodeException(String message) {
        super(message);
    }
}
