/*
 * Stand-in for the maker's backend client library (com.obdaren.fcaclient), which no registry serves.
 * An error from the backend: a type (13 wrong credentials, 15 locked account, ...) and, for errors
 * that the service answered, its API error code ("155" email in use, "165" vehicle already added, ...).
 */
package com.obdaren.fcaclient.exception;

public class FCAClientException extends Exception {

    /** Type of an error that the service answered with an API error code. */
    public static final int TYPE_API_ERROR = 1;

    private final int type;
    private String apiErrorCode;

    public FCAClientException(int type, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public static FCAClientException APIError(String apiErrorCode, String message) {
        FCAClientException e = new FCAClientException(TYPE_API_ERROR, message, null);
        e.apiErrorCode = apiErrorCode;
        return e;
    }

    public int getType() {
        return type;
    }

    public String getApiErrorCode() {
        return apiErrorCode;
    }
}
