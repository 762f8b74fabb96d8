package app.errors;

/**
 * Checked, unlike the other errors here: callers must handle or declare it.
 */
public class LoadException extends Exception {
    public LoadException(String message) { super(message); }
}
