package com.welrarel.listener;

import com.welrarel.sip.CallSession;

/**
 * What a CallSession reports to its owner (SipService): state changes with their code, SIP error
 * and server texts, the number of an incoming caller, and the balance text.
 */
public interface SessionListener {

	void onStateChanged(CallSession.CallState state, int code);

	void onError(String text);

	void onIncomingCall(String number);

	void onStatus(String text);
}
