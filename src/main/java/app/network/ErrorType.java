/*
 * Error categories, each paired with the exact string used to look it up. fromValue scans them in
 * declaration order and falls back to NONE.
 */
package app.network;

public enum ErrorType {

    ILLEGAL_ARGUMENT("IllegalArgument"),
    AUTHENTICATION("Authentication"),
    NOT_FOUND("NotFound"),
    HTTP("Http"),
    SERVICE_UNAVAILABLE("ServiceUnavailable"),
    NONE("None");

    private String value;

    ErrorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ErrorType fromValue(String value) {
        for (ErrorType errorType : ErrorType.values()) {
            // Comparing from the enum side means a null value matches nothing and yields NONE
            // instead of throwing. Matching is case-sensitive, so "notfound" also gives NONE.
            if (errorType.getValue().equals(value)) {
                return errorType;
            }
        }
        return ErrorType.NONE;
    }
}
