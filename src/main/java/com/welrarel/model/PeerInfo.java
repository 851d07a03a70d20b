package com.welrarel.model;

import com.welrarel.sip.CallSession;

/**
 * The event SipService posts on the EventBus: a state with its code in port, an error text in
 * host, a caller's number in name, or a balance text in tag.
 */
public class PeerInfo {
	public CallSession.CallState peer;
	public int port;
	public String host;
	public String name;
	public String tag;
}
