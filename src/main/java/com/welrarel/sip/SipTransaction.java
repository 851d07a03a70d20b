/*
 * Handles the responses to one request sent on a dialog. onResponse accepts only a response whose
 * transaction key matches. It starts media from SDP-bearing INVITE responses, stores digest
 * challenge values on the dialog for 401 and 407, records a REGISTER expiry from a 200, and sends
 * ACKs for INVITE challenges and failures. A 100, 180 or 183 goes to onTrying or onRinging and
 * leaves the transaction open; other handled codes end in onFinalResponse. Only a 200, 401 or 407
 * sets completed, after which any further response makes onResponse throw.
 */
package com.welrarel.sip;

import com.welrarel.audio.AudioCodec;
import com.welrarel.network.SipMessage;
import com.welrarel.network.TunnelUtils;

/**
 * One request/response exchange, matched by key "callId:method:cseq:branch", e.g.
 * "u1:INVITE:2:abc". The key is fixed at construction, so later cseq changes on the dialog do not
 * change it.
 */
public class SipTransaction {

	private String method;
	private String branch;
	private SipSession dialog;
	private String key;
	/**
	 * Set only by a 200 or a 401/407 challenge; onResponse then rejects every later response.
	 */
	private boolean completed;
	private long expiryTime = -1;

	private CallSession session;
	/**
	 * Taken from the session at construction and used for media setup and for building ACKs.
	 */
	private CallController media;
	private TransactionListener listener;

	public SipTransaction(CallSession session, String method,
                          TransactionListener listener, SipSession dialog) {
		super();
		this.session = session;
		this.listener = listener;
		this.media = this.session.getController();
		// Generates a new branch. The other constructor reuses the one passed in.
		this.branch = TunnelUtils.nextId();
		this.method = method;
		this.dialog = dialog;
		// Built last because it needs branch, method and dialog to be set first.
		this.key = buildKey();
		this.completed = false;
	}
	
	public SipTransaction(CallSession session, String method,
                          TransactionListener listener, SipSession dialog, String branch) {
		super();
		this.session = session;
		this.listener = listener;
		this.media = this.session.getController();
		this.branch = branch;
		this.method = method;
		this.dialog = dialog;
		this.key = buildKey();
		this.completed = false;
	}	

	public String getMethod() {
		return method;
	}

	public void onResponse(SipMessage message) throws Exception {
		if (isCompleted()) {
			throw new Exception("Transaction ended");
		}

		if (!message.getTransactionKey().equals(this.key)) {
			throw new Exception("Invalid transaction");
		}
		// For an INVITE answered with 180, 183 or 200, AnnexB is applied. An SDP body then selects
		// the codec from rtp-payload-type; only 97, 18 and 0 switch it, and any other value leaves
		// it unchanged.
		if ((message.getStatusCode() == 183 || message.getStatusCode() == 180 || message
				.getStatusCode() == 200) && method.equals("INVITE")) {
            media.setAnnexB(message.getAnnexB());
			if (message.isSdpContent()) {
				String rtpPayload = message.getHeader("rtp-payload-type");
				if (rtpPayload.equals(Integer.toString(97))) {
					AudioCodec.setActiveCodec(97);
				} else if (rtpPayload.equals(Integer.toString(18))) {
					AudioCodec.setActiveCodec(18);
				} else if (rtpPayload.equals(Integer.toString(0))) {
					AudioCodec.setActiveCodec(0);
				}

				if (media != null && media.getTunnel() != null) {
					media.getTunnel().prepare();
					// The remote address and port come from the rtp-send-ip and rtp-send-port
					// headers.
					media.setRemoteMedia(message.getHeader("rtp-send-ip"),
							Integer.parseInt(message.getHeader("rtp-send-port")));
					if (session != null) {
						session.sendKeepAlive();
					}
					media.startMedia(false);
				}
			}
		}
		if (message.getStatusCode() == 401 || message.getStatusCode() == 407) {
			if (method.equals("INVITE")) {
				// send ack
				String ack = media
						.getMessageBuilder()
						.buildAck(dialog.getToUser(), branch,
								dialog.getInstanceId(), dialog.getLocalTag(),
								dialog.getCseq(), dialog.getCallId(), null,
								null, null, null, null);
				// An INVITE challenge is ACKed, and that ACK is kept as the dialog's keep-alive
				// message.
				session.sendText(ack, 1);
				if (dialog != null) {
					dialog.setKeepAliveMessage(ack);
				}
			}

			// The challenge values are copied so the dialog can answer with credentials.
			dialog.setNonce(message.getHeader("nonce"));
			dialog.setRealm(message.getHeader("realm"));
			dialog.setQop(message.getHeader("qop"));
			dialog.setOpaque(message.getHeader("opaque"));
			if (message.getStatusCode() == 401) {
				if (message.getHeader("WWW-Authenticate").length() > 0) {
					dialog.setAuthType(SipState.MediaDescriptor.AUTH_TYPE_WWW_AUTHENTICATE);
				} else {
					// A 401 without a WWW-Authenticate header is rewritten, so the listener
					// receives onFinalResponse(403, method) and no auth type is set.
					message.setStatusCode(403);
				}
			} else {
				dialog.setAuthType(SipState.MediaDescriptor.AUTH_TYPE_PROXY_AUTHENTICATION);
			}
			completed = true;
		} else if (message.getStatusCode() == 100) {
			listener.onTrying();
			// Provisional responses return early and leave the transaction open.
			return;
		} else if (message.getStatusCode() == 180
				|| message.getStatusCode() == 183) {
			listener.onRinging(message.getStatusCode());
			return;
		} else if (message.getStatusCode() == 200) {
			completed = true;
			if (method.equals("REGISTER")
					&& message.getHeader("cseq-method").equals("REGISTER")) {
				int expires = 0;
				try {
					// Expiry falls back from Expires to Contact-expire to 60; for example, a 200
					// with neither header parsable gives 60 seconds.
					expires = Integer.parseInt(message.getHeader("Expires"));
				} catch (Exception ex) {
					try {
						expires = Integer.parseInt(message
								.getHeader("Contact-expire"));
					} catch (Exception e) {
						expires = 60;
					}
				}

				dialog.setExpires(expires);
			}
			if (method.equals("INVITE")
					&& message.getHeader("cseq-method").equals("INVITE")) {
				// A 200 to the INVITE itself sets the remote media again and sends a keep-alive.
				media.setRemoteMedia(message.getHeader("rtp-send-ip"),
						Integer.parseInt(message.getHeader("rtp-send-port")));
				if (session != null) {
					session.sendKeepAlive();
				}

			}
			if (method.equals("INVITE")
					&& message.getHeader("cseq-method").equals("CANCEL")) {
				String ack = media
						.getMessageBuilder()
						.buildAck(dialog.getToUser(), branch,
								dialog.getInstanceId(), dialog.getLocalTag(),
								dialog.getCseq(), dialog.getCallId(), null,
								null, null, null, null);
				session.sendText(ack, 1);
			}

		} else if (message.getStatusCode() >= 300
				&& message.getStatusCode() < 400) {
		} else if (message.getStatusCode() >= 400
				&& message.getStatusCode() < 500) {
			if (method.equals("INVITE")
					&& message.getHeader("cseq-method").equals("INVITE")) {
				String ack = media
						.getMessageBuilder()
						.buildAck(dialog.getToUser(), branch,
								dialog.getInstanceId(), dialog.getLocalTag(),
								dialog.getCseq(), dialog.getCallId(), null,
								null, null, null, null);
				session.sendText(ack, 1);
			}
		} else if (message.getStatusCode() >= 500
				&& message.getStatusCode() < 600) {
			if (method.equals("INVITE")
					&& message.getHeader("cseq-method").equals("INVITE")) {
				String ack = media
						.getMessageBuilder()
						.buildAck(dialog.getToUser(), branch,
								dialog.getInstanceId(), dialog.getLocalTag(),
								dialog.getCseq(), dialog.getCallId(), null,
								null, null, null, null);
				session.sendText(ack, 1);
			}
		} else if (message.getStatusCode() >= 600
				&& message.getStatusCode() < 700) {
			if (method.equals("INVITE")
					&& message.getHeader("cseq-method").equals("INVITE")) {
				String ack = media
						.getMessageBuilder()
						.buildAck(dialog.getToUser(), branch,
								dialog.getInstanceId(), dialog.getLocalTag(),
								dialog.getCseq(), dialog.getCallId(), null,
								null, null, null, null);
				session.sendText(ack, 1);
			}
		} else if (message.getStatusCode() == 202) {
			if (!message.getHeader("cseq-method").trim().equals("REFER")) {
				return;
			}
		} else {
			// Any code not handled above, such as 201 or 204, is dropped silently.
			return;
		}

		listener.onFinalResponse(message.getStatusCode(), method);
	}

	public boolean isCompleted() {
		return completed;
	}

	public String getBranch() {
		return branch;
	}

	public String buildKey() {
		return dialog.getCallId() + ":" + method + ":" + dialog.getCseq()
				+ ":" + branch;
	}

}
