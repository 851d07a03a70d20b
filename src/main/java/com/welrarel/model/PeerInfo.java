package com.welrarel.model;

import com.welrarel.sip.CallSession;

/**
 * The event SipService posts on the EventBus: a state with its code, an error text, a caller's
 * number, or a balance text.
 */
public class PeerInfo {
	public CallSession.CallState state;
	public int code;
	public String message;
	public String number;
	public String balance;
}
