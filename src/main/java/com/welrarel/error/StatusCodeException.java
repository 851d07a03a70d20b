package com.welrarel.error;

/**
 * A sign-in that failed with a status code (see AuthErrors).
 */
public class StatusCodeException extends Exception {
    private final int code;

    public StatusCodeException(int code) {
        this(code, "status " + code);
    }

    public StatusCodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
