package com.welrarel.listener;

import com.welrarel.network.SipMessage;

/**
 * What the tunnel session's workers hand on: SIP requests, SIP responses, other text from the
 * server, and RTP packets.
 */
public interface MediaListener {

	void onRequest(SipMessage req);

	void onResponse(SipMessage resp);

	void onText(String text);

	void onAudioFrame(byte[] data, int len);
}
