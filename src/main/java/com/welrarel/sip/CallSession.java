package com.welrarel.sip;

import android.content.Context;

import com.welrarel.audio.AudioCodec;
import com.welrarel.auth.AuthSession;
import com.welrarel.listener.MediaListener;
import com.welrarel.listener.SessionListener;
import com.welrarel.network.SipMessage;
import com.welrarel.network.TunnelUtils;
import com.welrarel.session.ConfigPair;

/**
 * One login: the SipAgent (registration and outgoing call), the CallController (message builder
 * and tunnel session) and the incoming dialog, for which it is also the CallListener. Everything
 * the tunnel receives comes here as a MediaListener.
 */
public class CallSession implements MediaListener, CallListener {

	public enum CallState {
		STATE_AUTHENTICATING,
		STATE_AUTH_ERROR,
		STATE_CALL_END,
		STATE_CONNECTED,
		STATE_CONNECTING,
		STATE_FORBIDDEN,
		STATE_INCOMING,
		STATE_INVITING,
		STATE_NETWORK_ERROR,
		STATE_NO_NETWORK,
		STATE_REGISTERED,
		STATE_RINGING,
		STATE_RTP,
		STATE_SIP_ERROR,
		STATE_UNREGISTERED
	}

	// Written by SipService.setState without a report, and used there as a lock: never null.
	CallState state = CallState.STATE_UNREGISTERED;

	private Context context;
	private SessionListener listener;
	private String serverHost;
	private int serverPort;
	private CallController controller;
	private SipAgent agent;
	private volatile SipSession incoming;
	private volatile SipMessage invite;
	private volatile boolean answered;
	private volatile boolean balancePending;
	private boolean finished;

	/**
	 * The SIP registrar comes from the sign-in answer. The client and the protocol (the tunnel
	 * transport the answer picked) are not kept: AuthSession.connect builds that transport.
	 */
	public CallSession(Context context, AccountInfo account, SessionListener listener,
			AuthSession client, ConfigPair config, int protocol) {
		this.context = context;
		this.listener = listener;
		this.serverHost = config.getConnParams().getHost();
		this.serverPort = config.getConnParams().getPort();
		this.controller = new CallController(context, account, this, serverHost, serverPort,
				config.getClientPort());
		// SipAgent registers its alarm receiver through getContext(), so it comes last.
		this.agent = new SipAgent(this);
	}

	public CallSession(Context context, AccountInfo account, SessionListener listener,
			AuthSession client) {
		this(context, account, listener, client, client.getConnection(),
				client.getConnection().getPortParams().getProtocol());
	}

	public Context getContext() {
		return context;
	}

	public CallController getController() {
		return controller;
	}

	public CallController getDialer() {
		return controller;
	}

	public CallState getState() {
		return state;
	}

	public void setState(CallState state, int code) {
		this.state = state;
		listener.onStateChanged(state, code);
	}

	// Only false is ever passed; the flag has no meaning here.
	public void register(boolean refresh) throws Exception {
		agent.refreshRegistration();
	}

	public void sendText(String text, int count) {
		controller.getTunnel().sendTo(serverHost, serverPort, text.getBytes());
	}

	// Through the tunnel there is no NAT binding to keep open, so nothing is sent.
	public void sendKeepAlive() {
	}

	/**
	 * One plain text line, "BALANCE <user>". The operator answers with the balance as plain
	 * text, which onText hands to onStatus.
	 */
	public void sendBalanceQuery() {
		balancePending = true;
		sendText("BALANCE " + controller.getAccountInfo().getUserName() + "\r\n", 1);
	}

	// Places an outgoing call to number.
	public void call(String number) {
		try {
			agent.startCall(number);
		} catch (Exception e) {
			setState(CallState.STATE_CALL_END, 0);
			setState(CallState.STATE_REGISTERED, 0);
		}
	}

	/**
	 * Answers the incoming call: codec from the INVITE's payload type, media towards its SDP, then
	 * 200 OK with our SDP until the ACK. Runs on the main thread (a media failure shows a Toast).
	 */
	public void answer() {
		SipSession dialog = incoming;
		SipMessage request = invite;
		if (dialog == null || answered) {
			return;
		}
		try {
			String payloadType = request.getHeader("rtp-payload-type");
			if (payloadType.equals("97") || payloadType.equals("18") || payloadType.equals("0")) {
				AudioCodec.setActiveCodec(Integer.parseInt(payloadType));
			}
			controller.openMedia();
			int port = controller.getMediaPort();
			if (request.isSdpContent()) {
				controller.setRemoteMedia(request.getHeader("rtp-send-ip"),
						Integer.parseInt(request.getHeader("rtp-send-port")));
			}
			controller.getTunnel().prepare();
			dialog.onMediaStarted(request, port);
			if (port != -1) {
				answered = true;
				setState(CallState.STATE_CONNECTED, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Incoming: 603 before the answer, BYE after it. Outgoing: BYE, or CANCEL while ringing.
	 */
	public void hangUp() {
		try {
			SipSession dialog = incoming;
			if (dialog != null) {
				if (answered) {
					dialog.hangup();
				} else {
					dialog.decline(invite);
				}
			} else if (agent.isInCall()) {
				agent.hangUp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
		}
		boolean registered = state == CallState.STATE_REGISTERED;
		try {
			agent.unregister();
		} catch (Exception e) {
		}
		agent.finalize();
		controller.stopMedia();
		if (registered) {
			// Gives the tunnel's sender a moment to pass the un-REGISTER on before it stops.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		controller.getTunnel().shutdown();
	}

	/**
	 * A request: first the incoming dialog, then the registration and the outgoing call; what
	 * none of them takes is a new INVITE or an operator MESSAGE.
	 */
	@Override
	public void onRequest(SipMessage req) {
		try {
			SipSession dialog = incoming;
			if (dialog != null && dialog.isSameDialog(req)) {
				dialog.handleIncoming(req);
				return;
			}
		} catch (Exception e) {
		}
		try {
			agent.handleResponse(req);
			return;
		} catch (Exception e) {
		}
		try {
			String method = req.getHeader("sip-msg");
			if (method.equals("INVITE")) {
				if (agent.isInCall() || incoming != null) {
					sendText(controller.getMessageBuilder().buildBusyHereResponse(req, TunnelUtils.randomHex()), 1);
					return;
				}
				String caller = req.getHeader("from-user");
				invite = req;
				answered = false;
				incoming = new SipSession(this, "INVITE", this, caller,
						Integer.parseInt(req.getHeader("cseq-number")), req.getHeader("Call-ID"),
						req.getHeader("from-tag"), null);
				incoming.handleIncoming(req);
				setState(CallState.STATE_INCOMING, 0);
				listener.onIncomingCall(caller);
			} else if (method.equals("MESSAGE")) {
				sendText(controller.getMessageBuilder().buildOkEmptyResponse(req, TunnelUtils.randomHex()), 1);
				String text = req.getHeader("msg_body").trim();
				if (!text.isEmpty()) {
					listener.onError(text);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(SipMessage resp) {
		try {
			agent.handleResponse(resp);
		} catch (Exception e) {
		}
	}

	// The first text after a balance query is the balance; any other is a server message.
	@Override
	public void onText(String t) {
		String text = t.trim();
		if (text.isEmpty()) {
			return;
		}
		if (balancePending) {
			balancePending = false;
			listener.onStatus(text);
		} else {
			listener.onError(text);
		}
	}

	@Override
	public void onAudioFrame(byte[] data, int len) {
		controller.getTunnel().onAudioFrame(data, len);
	}

	// CallListener, for the incoming dialog only.
	@Override
	public void onStateChanged(CallState state, int code) {
		setState(state, code);
	}

	@Override
	public void onStatus(String message, int statusCode, int callId) {
	}

	@Override
	public void onMessage(String message, int callId) {
	}

	@Override
	public void onCallResult(String method, int code) {
		endIncoming(0);
	}

	@Override
	public void onErrorCode(String method, int errorCode, int closedCode) {
		endIncoming(closedCode);
	}

	private synchronized void endIncoming(int code) {
		if (incoming == null) {
			return;
		}
		incoming = null;
		invite = null;
		answered = false;
		controller.stopMedia();
		setState(CallState.STATE_CALL_END, code);
		setState(CallState.STATE_REGISTERED, 0);
	}
}
