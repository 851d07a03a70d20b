package com.welrarel.auth;

/**
 * The status codes of a sign-in answer, and the text the dialer shows for each.
 */
public class AuthErrors {
    public static final int UNKNOWN_ACCOUNT = 1;
    public static final int UNKNOWN_OPERATOR = 2;
    public static final int BAD_REQUEST = 3;
    public static final int BAD_REPLY = 4;

    public static String messageOf(int code) {
        switch (code) {
            case UNKNOWN_ACCOUNT:
                return "Unknown account";
            case UNKNOWN_OPERATOR:
                return "Unknown operator code";
            case BAD_REQUEST:
                return "Sign-in request refused";
            case BAD_REPLY:
                return "Invalid sign-in answer";
            default:
                return "Sign-in failed (" + code + ")";
        }
    }
}
