/*
 * Stand-in for Gigya's com.gigya.socialize.GSResponse (a social sign-in service the app has switched
 * off; its library isn't served): the outcome of a call, error code 0 meaning success.
 */
package com.gigya.socialize;

public class GSResponse {

    private final int errorCode;
    private final String errorMessage;
    private final GSObject data = new GSObject();

    public GSResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The answer's data: empty, as no sign-in is ever made here. */
    public GSObject getData() {
        return data;
    }
}
