/*
 * Builds the text of SIP requests and responses for a UDP client: REGISTER, INVITE, ACK, CANCEL
 * and BYE requests, plus replies to requests it receives. Each method appends CRLF-terminated
 * lines to a StringBuilder and returns the whole message as one String, ending with the blank line
 * and any SDP body. Most requests share buildRequestHeaders for their common headers, and the two
 * SDP-carrying messages share buildSdp for the audio description. Responses copy Via, From, To,
 * Call-ID and CSeq from the received SipMessage. The caller passes the dialog values on every
 * call; the builder keeps only the account and addresses given at construction, plus the user and
 * domain from setUserDomain, which ACK and BYE read.
 */
package com.welrarel.sip;

import com.welrarel.config.DialerApplication;
import com.welrarel.network.SipMessage;
import com.welrarel.network.SipUtils;
import com.welrarel.network.TunnelUtils;
import com.welrarel.sip.SipState.MediaDescriptor;

public class SipMessageBuilder {

	private String host;
	private int port;
	private AccountInfo account;
	/**
	 * Set once in the constructor as host + ":" + port, for example host "h" and port 5060 give
	 * "h:5060". It is the server part of the From, To and Route URIs.
	 */
	private String hostPort;
	/**
	 * The local host and port go into Via, Contact and the digest URI, so replies come back to
	 * this client.
	 */
	private String localHost;
	private int localPort;
	/**
	 * Used as the SDP s= line and as the REGISTER User-Agent value.
	 */
	private String sessionName;

	private String user;

	private String domain;

	/**
	 * Stays null until setUserDomain runs. buildAck uses it as the request URI when it is set.
	 */
	private String addressOfRecord;

	public SipMessageBuilder(AccountInfo account, String host, int port,
			String localHost, int localPort, String sessionName) {
		super();
		this.account = account;
		this.host = host;
		this.port = port;
		this.hostPort = host + ":" + port;
		this.localHost = localHost;
		this.localPort = localPort;
		this.sessionName = sessionName;
	}

	/**
	 * Returns only the shared header block, one CRLF-terminated line per header. It adds no
	 * Content-Length and no final blank line, so every caller must append those. The host
	 * parameter goes only into the To URI; the From URI always uses hostPort.
	 */
	private String buildRequestHeaders(String host, String called,
			String method, int expires, String branch, String tag,
			String toTag, int seq, String callId) {
		StringBuilder message = new StringBuilder();
		message.append("Via: SIP/2.0/UDP ");
		message.append(this.localHost + ":" + this.localPort);
		message.append(";");
		message.append("branch=");
		message.append(branch);
		// The empty rport parameter asks the server to answer to the source port the packet really
		// came from.
		message.append(";rport");
		message.append("\r\n");
		message.append("From: <sip:");
		message.append(account.getUserName());
		message.append("@");
		message.append(this.hostPort);
		message.append(">;");
		message.append("tag=");
		message.append(tag);
		message.append("\r\n");
		message.append("To: <sip:");
		message.append(called);
		message.append("@");
		message.append(host);
		message.append(">");
		// The To tag is added only once the remote side has sent one. Before that, for example on
		// an initial INVITE or REGISTER, the To header has no tag.
		if (!SipUtils.isBlank(toTag)) {
			message.append(";tag=" + toTag);
		}
		
		message.append("\r\n");
		message.append("Contact: <sip:");
		message.append(account.getUserName());
		message.append("@");
		message.append(this.localHost + ":" + this.localPort);
		message.append(">");
		// Only non-INVITE requests get ;expires on Contact. For example, REGISTER with 3600 yields
		// "Contact: <sip:user@local:port>;expires=3600", and INVITE yields no parameter at all.
		if (!method.equalsIgnoreCase("INVITE")) {
			message.append(";expires=");
			message.append(expires);
		}
		message.append("\r\n");
		// The separate Expires header is written only for zero. So buildRegisterWithAuth, which
		// passes 0, sends both ";expires=0" and "Expires: 0", while every 3600 caller sends
		// neither header.
		if (expires == 0) {
			message.append("Expires: ");
			message.append(expires);
			message.append("\r\n");
		}
		message.append("CSeq: ");
		message.append(seq);
		message.append(" " + method);
		message.append("\r\n");
		message.append("Call-ID: ");
		message.append(callId);
		message.append("\r\n");
		// In mode 502 the Max-Forwards header is left out of all messages built here; buildCancel
		// and buildAck write their own Max-Forwards line regardless of the mode.
		if (!DialerApplication.isMode502()) {
			message.append("Max-Forwards: 70");
			message.append("\r\n");
		}
		return message.toString();
	}

	/**
	 * The host parameter becomes both the o= origin address and the c= connection address. The
	 * port parameter becomes the audio RTP port on the m= line.
	 */
	private String buildSdp(String host, String port) {
		StringBuilder message = new StringBuilder();
		message.append("v=0");
		message.append("\r\n");
		message.append("o=- 89876 0 IN IP4 " + host);
		message.append("\r\n");
		message.append("s=" + sessionName);
		message.append("\r\n");
		message.append("c=IN IP4 " + host);
		message.append("\r\n");
		message.append("t=0 0");
		message.append("\r\n");
		// Offers payload types 18 and 101. The a=rtpmap lines below bind them to G729 and
		// telephone-event.
		message.append("m=audio " + port + " RTP/AVP 18 101");
		message.append("\r\n");
		message.append("a=rtpmap:18 G729/8000");
		message.append("\r\n");
		// In mode 502 the rtpmap and fmtp lines for payload 101 are dropped. The m= line is
		// written before this check, so it is the same in both modes.
		if (!DialerApplication.isMode502()) {
			message.append("a=rtpmap:101 telephone-event/8000");
			message.append("\r\n");
			message.append("a=fmtp:101 0-15");
			message.append("\r\n");
		}

		message.append("a=fmtp:18 annexb=no");
		message.append("\r\n");
		// The packet time comes from TunnelUtils.getPacketTimeMs() each time the SDP is built.
		message.append("a=ptime:" + TunnelUtils.getPacketTimeMs());
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Returns a 415 response that copies the five headers from the request without changes. No To
	 * tag is added.
	 */
	public String buildUnsupportedMediaResponse(SipMessage message) {
		String via = "Via: " + message.getHeader("Via");
		String from = "From: " + message.getHeader("From");
		String to = "To: " + message.getHeader("To");
		String callId = "Call-ID: " + message.getHeader("Call-ID");
		String cseq = "CSeq: " + message.getHeader("CSeq");
		String response = "SIP/2.0 415 Unsupported Media Type\r\n" + via
				+ "\r\n" + from + "\r\n" + to + "\r\n" + callId + "\r\n"
				+ cseq + "\r\nContent-Length: 0" + "\r\n\r\n";
		return response;
	}

	/**
	 * Returns a 180 response that copies the request headers and appends the local tag to the
	 * copied To value. It also adds a Contact with this client's local address, so the caller can
	 * send later requests in the dialog straight here.
	 */
	public String buildRingingResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 180 Ringing");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		// The same tag should be passed to the later 200 OK, so that both responses name the same
		// dialog.
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Contact: <sip:" + account.getUserName() + "@"
				+ this.localHost + ":" + this.localPort + ">");
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}

	/**
	 * Returns a 200 OK whose body is the SDP answer. toHost and the localPort parameter go only
	 * into the SDP, while the Contact header uses this.localPort, the field set at construction.
	 */
	public String buildOkResponse(String toHost, SipMessage message, String localPort,
			String tag) {
		StringBuilder response = new StringBuilder();
		String sdp = buildSdp(toHost, localPort);
		response.append("SIP/2.0 200 OK");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Contact: <sip:" + account.getUserName() + "@"
				+ this.localHost + ":" + this.localPort + ">");
		response.append("\r\n");
		response.append("Content-Type: application/sdp\r\n");
		// The value is sdp.length(), a character count. It matches the byte length of the body
		// only while sessionName and the SDP host stay single-byte characters.
		response.append("Content-Length: " + sdp.length());
		response.append("\r\n");
		response.append("\r\n");
		response.append(sdp);
		return response.toString();
	}

	/**
	 * Returns the REGISTER request, with the From and To URIs both using the account user name at
	 * hostPort and a Contact expiry of 3600. It is sent first without a nonce. After the server's
	 * challenge, the caller calls it again with the nonce, realm, qop and opaque from that
	 * challenge, and usually with a new branch and the next seq.
	 */
	public String buildRegister(String branch, String tag, String toTag,
			int seq, String callId, String nonce, MediaDescriptor mediaDescriptor,
			String realm, String qop, String opaque) {
		StringBuilder message = new StringBuilder();
		message.append("REGISTER");
		message.append(" ");
		message.append("sip:");
		message.append(hostPort);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append("Route: ");
		// The lr parameter marks the route as loose routing, so the Request-URI stays the
		// registrar address.
		message.append("<sip:" + this.hostPort + ";lr>");
		message.append("\r\n");
		message.append("User-Agent: ");
		message.append(this.sessionName);
		message.append("\r\n");
		message.append(buildRequestHeaders(hostPort, this.account.getUserName(),
				"REGISTER", 3600, branch, tag, toTag, seq, callId));
		// The Authorization header is added only when a nonce is given. The digest URI is the
		// local contact address "sip:localHost:localPort", not the Request-URI.
		if (!SipUtils.isBlank(nonce)) {
			String uri = "sip:" + this.localHost + ":" + this.localPort;
			String chalAuth = SipState.buildAuthorization(mediaDescriptor,
					"REGISTER", realm, account.getUserName(),
					account.getPassword(), uri, nonce,qop,opaque);
			message.append(chalAuth);
			message.append("\r\n");
		}

		message.append("Content-Length: 0");
		message.append("\r\n");
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Builds its own header lines instead of calling buildRequestHeaders, so it has no Contact or
	 * Content-Length line. Max-Forwards is always written here, even in mode 502. The branch,
	 * tags, seq and Call-ID should be the ones of the INVITE being cancelled, and CSeq carries the
	 * method CANCEL.
	 */
	public String buildCancel(String called, String branch, String tag,
			String toTag, int seq, String callId) {
		StringBuilder message = new StringBuilder();
		message.append("CANCEL");
		message.append(" ");
		message.append("sip:");
		message.append(called + "@" + this.hostPort);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append("Via: SIP/2.0/UDP ");
		message.append(this.localHost + ":" + this.localPort);
		message.append(";");
		message.append("branch=");
		message.append(branch);
		message.append(";rport");
		message.append("\r\n");
		// ftag copies the From tag into the Route URI. The same Route form is also used by
		// buildAck and buildBye.
		message.append("Route: <sip:" + this.hostPort + ";lr=on;ftag=" + tag + ">");
		message.append("\r\n");
		message.append("From: <sip:");
		message.append(account.getUserName());
		message.append("@");
		message.append(this.hostPort);
		message.append(">;");
		message.append("tag=");
		message.append(tag);
		message.append("\r\n");
		message.append("To: <sip:");
		message.append(called);
		message.append("@");
		message.append(this.hostPort);
		message.append(">");
		if (!SipUtils.isBlank(toTag)) {
			message.append(";tag=" + toTag);
		}
		
		message.append("\r\n");
		message.append("CSeq: ");
		message.append(seq);
		message.append(" CANCEL");
		message.append("\r\n");
		message.append("Call-ID: ");
		message.append(callId);
		message.append("\r\n");
		message.append("Max-Forwards: 70");
		message.append("\r\n");
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Builds its own headers rather than calling buildRequestHeaders, and always includes
	 * Max-Forwards. The Contact user here is called, not the account user name, unlike the Contact
	 * written by buildRequestHeaders.
	 */
	public String buildAck(String called, String branch, String tag,
			String toTag, int seq, String callId, String nonce, MediaDescriptor mediaDescriptor,
			String realm, String qop, String opaque) {
		StringBuilder message = new StringBuilder();
		message.append("ACK");
		message.append(" ");
		String uri = "";
		message.append("sip:");
		// If addressOfRecord is unset, empty or just "@", the Request-URI is called@hostPort.
		// Otherwise it is the address of record alone, for example "100@d" after
		// setUserDomain("100", "d"), and called is not used there.
		if (SipUtils.isBlank(this.addressOfRecord) || this.addressOfRecord.equals("@")) {
			message.append(called + "@");
			uri += this.hostPort;
		} else {
			uri += this.addressOfRecord;
		}
		message.append(uri);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append("Via: SIP/2.0/UDP ");
		message.append(this.localHost + ":" + this.localPort);
		message.append(";");
		message.append("branch=");
		message.append(branch);
		message.append(";rport");
		message.append("\r\n");
		message.append("Route: <sip:" + this.hostPort + ";lr=on;ftag=" + tag + ">");
		message.append("\r\n");
		message.append("From: <sip:");
		message.append(account.getUserName());
		message.append("@");
		message.append(this.hostPort);
		message.append(">;");
		message.append("tag=");
		message.append(tag);
		message.append("\r\n");
		message.append("Contact: <sip:" + called + "@" + this.localHost + ":"
				+ this.localPort + ">");
		
		message.append("\r\n");
		message.append("To: <sip:");
		message.append(called);
		message.append("@");
		message.append(this.hostPort);
		message.append(">");
		if (!SipUtils.isBlank(toTag)) {
			message.append(";tag=" + toTag);
		}
		message.append("\r\n");
		message.append("Call-ID: ");
		message.append(callId);
		message.append("\r\n");
		message.append("CSeq: ");
		message.append(seq);
		message.append(" ACK");
		message.append("\r\n");
		message.append("Max-Forwards: 70");
		message.append("\r\n");
		// As in REGISTER, the digest URI is the local contact address and the method passed in is
		// "ACK".
		if (!SipUtils.isBlank(nonce)) {
			String uri1 = "sip:" + this.localHost + ":" + this.localPort;
			String chalAuth = SipState.buildAuthorization(mediaDescriptor, "ACK",
					realm, account.getUserName(), account.getPassword(), uri1, nonce,qop,opaque);
			message.append(chalAuth);
			message.append("\r\n");
		}
		message.append("Content-Length: 0");
		message.append("\r\n");
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Returns a 200 OK built from parameters instead of a received message. Its Via uses this
	 * client's local address, and it adds ;branch and ;rport only when a branch is given. method
	 * names the CSeq method, for example "CANCEL" or "INVITE".
	 */
	public String buildCancelOk(String called, String method, String branch,
			String tag, String toTag, int seq, String callId) {
		StringBuilder header = new StringBuilder();
		header.append("SIP/2.0 200 OK\r\n");
		header.append("Via: SIP/2.0/UDP " + this.localHost + ":" + this.localPort);
		if (!SipUtils.isBlank(branch)) {
			header.append(";");
			header.append("branch=");
			header.append(branch);
			header.append(";rport");
		}
		header.append("\r\n");
		header.append("From: <sip:");
		header.append(account.getUserName());
		header.append("@");
		header.append(this.hostPort);
		header.append(">;");
		header.append("tag=");
		header.append(tag);
		header.append("\r\n");
		header.append("To: <sip:");
		header.append(called);
		header.append("@");
		header.append(this.hostPort);
		header.append(">");
		if (!SipUtils.isBlank(toTag)) {
			header.append(";tag=" + toTag);
		}
		header.append("\r\n");
		header.append("Call-ID: ");
		header.append(callId);
		header.append("\r\n");
		header.append("CSeq: ");
		header.append(seq);
		header.append(" " + method);
		header.append("\r\n");
		header.append("Content-Length: 0");
		header.append("\r\n");
		header.append("\r\n");
		return header.toString();
	}

	/**
	 * The host and port parameters feed only the SDP offer, meaning the media address and the RTP
	 * port. The Request-URI and the To header use called@hostPort. The Authorization header, when
	 * a nonce is present, comes before Content-Type.
	 */
	public String buildInvite(String host, String called, String port,
			String branch, String tag, String toTag, int seq, String callId,
			String nonce, MediaDescriptor mediaDescriptor, String realm,
			String qop, String opaque) {
		StringBuilder message = new StringBuilder();
		message.append("INVITE" + " ");
		message.append("sip:" + called + "@");
		message.append(this.hostPort);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append(buildRequestHeaders(hostPort, called, "INVITE", 3600,
				branch, tag, toTag, seq, callId));
		if (!SipUtils.isBlank(nonce)) {
			String uri = "sip:" + this.localHost + ":" + this.localPort;
			String chalAuth = SipState.buildAuthorization(mediaDescriptor,
					"INVITE", realm, account.getUserName(),
					account.getPassword(), uri, nonce,qop,opaque);
			message.append(chalAuth);
			message.append("\r\n");
		}

		message.append("Content-Type: application/sdp\r\n");
		String sdp = buildSdp(host, port);
		// The Content-Length is counted on the finished SDP string, so the SDP must be built
		// before this header is written.
		message.append("Content-Length: ");
		message.append(sdp.length());
		message.append("\r\n\r\n");
		message.append(sdp);
		return message.toString();
	}

	/**
	 * user must not be null: user.isEmpty() throws NullPointerException for a null user. An empty
	 * user gives an address of record equal to domain alone. For example, ("100", "d") gives
	 * "100@d" and ("", "d") gives "d". A null domain is joined in as the text "null".
	 */
	public void setUserDomain(String user, String domain) {
		this.user = user;
		this.domain = domain;
		this.addressOfRecord = this.user.isEmpty()?this.domain:this.user +
				"@" + this.domain;
	}

	/**
	 * Returns a 603 response shaped like buildRingingResponse: the copied request headers, the
	 * local To tag and a local Contact.
	 */
	public String buildDeclineResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 603 Decline");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Contact: <sip:" + account.getUserName() + "@"
				+ this.localHost + ":" + this.localPort + ">");
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}

	/**
	 * If a non-empty domain was set by setUserDomain, the Request-URI is called@domain. Otherwise
	 * it is hostPort alone, with no user part. The Route line is written after the optional
	 * Authorization header.
	 */
	public String buildBye(String called, String branch, String tag,
			String toTag, int seq, String callId, String nonce,
			MediaDescriptor mediaDescriptor, String realm, String qop,
			String opaque) {
		StringBuilder message = new StringBuilder();
		message.append("BYE" + " ");
		message.append("sip:");
		message.append(this.domain!=null && !this.domain.isEmpty()?
				called + "@" + this.domain: this.hostPort);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append(buildRequestHeaders(hostPort, called, "BYE", 3600,
				branch, tag, toTag, seq, callId));
		if (!SipUtils.isBlank(nonce)) {
			String uri = "sip:" + this.localHost + ":" + this.localPort;
			String chalAuth = SipState.buildAuthorization(mediaDescriptor, "BYE",
					realm, account.getUserName(), account.getPassword(), uri, nonce,qop,opaque);
			message.append(chalAuth);
			message.append("\r\n");
		}
		message.append("Route: <sip:" + this.hostPort + ";lr=on;ftag=" + tag + ">");
		message.append("\r\n");
		message.append("Content-Length: 0");
		message.append("\r\n");
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Returns a 200 OK with no body and no Contact, built from the headers copied from the
	 * request. The local tag is added to the To header when one is given.
	 */
	public String buildOkWithTagResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 200 OK");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}

	// Registers with expires 0, which removes the binding at the registrar.
	public String buildRegisterWithAuth(String called, String branch,
			String tag, String toTag, int seq, String callId, String nonce,
			MediaDescriptor mediaDescriptor, String realm, String qop,
			String opaque) {
		// Unlike buildRegister, the To user comes from the called argument, and the message has no
		// User-Agent line.
		StringBuilder message = new StringBuilder();
		message.append("REGISTER");
		message.append(" ");
		message.append("sip:");
		message.append(hostPort);
		message.append(" SIP/2.0");
		message.append("\r\n");
		message.append("Route: ");
		message.append("<sip:" + this.hostPort + ";lr>");
		message.append("\r\n");
		// Passing 0 is what makes buildRequestHeaders write ";expires=0" on Contact and the
		// separate "Expires: 0" header.
		message.append(buildRequestHeaders(hostPort, called, "REGISTER", 0,
				branch, tag, toTag, seq, callId));
		if (!SipUtils.isBlank(nonce)) {
			String uri = "sip:" + this.localHost + ":" + this.localPort;
			String chalAuth = SipState.buildAuthorization(mediaDescriptor,
					"REGISTER", realm, account.getUserName(),
					account.getPassword(), uri, nonce,qop,opaque);
			message.append(chalAuth);
			message.append("\r\n");
		}
		message.append("Content-Length: 0");
		message.append("\r\n");
		message.append("\r\n");
		return message.toString();
	}

	/**
	 * Produces the same text as buildOkWithTagResponse: a 200 OK with no body and no Contact,
	 * built from headers copied from the request.
	 */
	public String buildOkEmptyResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 200 OK");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}

	/**
	 * Returns a 486 response with no Contact and no body. The copied To header gets the local tag
	 * when one is given.
	 */
	public String buildBusyHereResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 486 Busy Here");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}
	
	/**
	 * Returns a 480 response built the same way as the 486 above, with only the status line
	 * different.
	 */
	public String buildTemporarilyUnavailableResponse(SipMessage message, String tag) {
		StringBuilder response = new StringBuilder();
		response.append("SIP/2.0 480 Temporarily Unavailable");
		response.append("\r\n");
		response.append("Via: " + message.getHeader("Via"));
		response.append("\r\n");
		response.append("From: " + message.getHeader("From"));
		response.append("\r\n");
		response.append("To: " + message.getHeader("To"));
		if (!SipUtils.isBlank(tag)) {
			response.append(";tag=" + tag);
		}
		
		response.append("\r\n");
		response.append("Call-ID: " + message.getHeader("Call-ID"));
		response.append("\r\n");
		response.append("CSeq: " + message.getHeader("CSeq"));
		response.append("\r\n");
		response.append("Content-Length: 0");
		response.append("\r\n");
		response.append("\r\n");
		return response.toString();
	}
}
