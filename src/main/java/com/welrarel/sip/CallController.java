package com.welrarel.sip;

import android.content.Context;

import com.welrarel.listener.MediaListener;
import com.welrarel.net.TunnelSession;
import com.welrarel.network.CpuWakeLock;

/**
 * Holds the message builder and the tunnel session that carries SIP and RTP for one login. The
 * media members hand on to the tunnel session.
 */
public class CallController {

	private AccountInfo account;
	private TunnelSession tunnel;
	private SipMessageBuilder builder;
	private String serverHost;
	private int mediaPort = -1;
	private boolean annexB;

	/**
	 * The tunnel session exists from here on, before the transport is handed to it, because SIP
	 * goes through it too. serverHost:serverPort is the SIP registrar, localPort the port put in
	 * Via and Contact.
	 */
	public CallController(Context context, AccountInfo account, MediaListener listener,
			String serverHost, int serverPort, int localPort) {
		this.account = account;
		this.serverHost = serverHost;
		this.tunnel = new TunnelSession(context, listener, new CpuWakeLock(context));
		this.builder = new SipMessageBuilder(account, serverHost, serverPort,
				tunnel.getLocalAddress(), localPort, "Dialer");
	}

	public AccountInfo getAccountInfo() {
		return account;
	}

	public SipMessageBuilder getMessageBuilder() {
		return builder;
	}

	public TunnelSession getTunnel() {
		return tunnel;
	}

	// Seed of each dialog's Call-ID; TunnelUtils.randomHash makes it unique per call.
	public String getServerHost() {
		return serverHost;
	}

	// Address put in the INVITE's SDP.
	public String getLocalAddress() {
		return tunnel.getLocalAddress();
	}

	public void openMedia() {
		mediaPort = tunnel.openMedia();
	}

	// Local RTP port for the SDP, -1 when media could not be set up.
	public int getMediaPort() {
		return mediaPort;
	}

	public void setRemoteMedia(String ip, int port) {
		tunnel.setRemoteMedia(ip, port);
	}

	public void startMedia(boolean incoming) {
		tunnel.startMedia();
	}

	public void stopMedia() {
		tunnel.stopMedia();
	}

	// The peer's G.729 Annex B flag from its SDP. Only stored.
	public void setAnnexB(boolean annexB) {
		this.annexB = annexB;
	}

	public void onCallStart() {
	}

	public void onCallEnd() {
	}
}
