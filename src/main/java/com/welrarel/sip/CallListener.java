package com.welrarel.sip;

/*
 * Receives call state, status and message notifications.
 */
public interface CallListener {
    /**
     * Each callback carries the callId of the call it concerns.
     */
    void onStateChanged(CallSession.CallState newState, int callId);

    // Status text update for the call with the given ID.
    void onStatus(String message, int statusCode, int callId);

    // Message for the call with the given ID.
    void onMessage(String message, int callId);

    void onCallResult(String method, int code);

    void onErrorCode(String method, int errorCode, int closedCode);
}
