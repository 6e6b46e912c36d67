package de.priritor.usersync.api.exception;

/**
 * Requesting or refreshing an OAuth access token failed.
 */
public class AccessTokenException extends Exception {

    /** Status code used when there was no HTTP response. */
    public static final int NO_STATUS_CODE = -1;

    private final int statusCode;

    public AccessTokenException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public AccessTokenException(String message) {
        this(NO_STATUS_CODE, message);
    }

    /**
     * @return the HTTP status code of the token endpoint's response, or {@link #NO_STATUS_CODE}
     */
    public int getStatusCode() {
        return statusCode;
    }
}
