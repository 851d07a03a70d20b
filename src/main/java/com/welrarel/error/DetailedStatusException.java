package com.welrarel.error;

/**
 * A failed sign-in whose answer also carried a message.
 */
public class DetailedStatusException extends StatusCodeException {

    public DetailedStatusException(int code, String message) {
        super(code, message);
    }
}
