// Stand-in for the Ogury SDK (an ad service that can't be had): called members only.
package com.ogury.ad;

public class OguryAdError {
    public enum Type {
        LOAD_ERROR,
        SHOW_ERROR
    }

    /** The bid has no ad. */
    public static final int NO_FILL = 2008;
    /** The bid is not one. */
    public static final int INVALID_BID = 2010;
    /** Shown before it loaded. */
    public static final int NOT_LOADED = 3001;

    private final Type type;
    private final int code;
    private final String message;

    public OguryAdError(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
