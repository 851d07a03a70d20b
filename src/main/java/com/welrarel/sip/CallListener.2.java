package com.welrarel.sip;

/**
 * SipAgent maps REGISTER and INVITE outcomes received here to registration and call teardown.
 */
public interface CallListener {

    void onStateChanged(CallSession.CallState state, int code);

    void onTransactionComplete(String method, int code);

    void onTransactionError(String method, int errorCode, int closedCode);

}
