/*
 * Error payload with a message and an optional type string. toString yields just the message.
 * getErrorType maps the string through ErrorType.fromValue, so an unset or unknown type gives
 * NONE.
 */
package app.network;

public class ApiError extends PropertyBean {
    private String message;
    private String errorType;

    public ApiError() {
        // The no-argument form sets an empty message, so toString returns "" rather than null.
        this.message = "";
    }

    public ApiError(String message) {
        this.message = message;
    }

    public ApiError(String message, String errorType) {
        this.message = message;
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return ErrorType.fromValue(errorType);
    }

    @Override
    public String toString() {
        return message;
    }
}
