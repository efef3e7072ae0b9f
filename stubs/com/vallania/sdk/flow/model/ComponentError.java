// Stand-in for the Maticoo ad SDK (an ad service that can't be had): an error of a load, a show or a flow step.
// Codes: 20105 no fill, 20101 network error, 20102 bad answer, 20103 missing app key or placement id, 30101 no ad
// ready to show, 30102 end card failed.
package com.vallania.sdk.flow.model;

public class ComponentError {
    private final int errorCode;
    private final String message;

    public ComponentError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public static ComponentError createCustomInternalMsg(int errorCode, String message) {
        return new ComponentError(errorCode, message);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return errorCode + " " + message;
    }
}
