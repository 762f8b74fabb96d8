/*
 * ApiError built from a message alone; the type stays unset, so getErrorType gives NONE.
 */
package app.network;

public class ApiErrorMessage extends ApiError {

    public ApiErrorMessage(String message) {
        super(message);
    }
}
