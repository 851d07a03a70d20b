/*
 * Drives one SIP registration or call from this endpoint: it opens a transaction, sends requests
 * and replies through the agent, and resends them on a java.util.Timer until a response, a retry
 * limit or stopTimer ends them. Incoming messages enter through handleInDialog and handleIncoming,
 * which check the dialog identity and pass responses to the current SipTransaction; that
 * transaction reports back through onTrying, onRinging and onFinalResponse. The transaction,
 * timer, retry counter and CSeq are shared by the caller's thread, the media thread and timer
 * threads. startTransaction must run before any send that reads transaction.getBranch(). Digest
 * values from the setters go into every later request until a 200 clears them.
 */
package com.welrarel.sip;

import android.widget.Toast;

import com.welrarel.network.Logger;
import com.welrarel.network.SipMessage;
import com.welrarel.network.SipUtils;
import com.welrarel.network.TunnelUtils;
import com.welrarel.sip.CallSession.CallState;
import com.welrarel.sip.SipState.MediaDescriptor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as its own transaction's listener, so responses routed through the transaction come
 * back into onFinalResponse here; the method field, fixed at construction, decides which of those
 * responses end the session.
 */
public class SipSession implements TransactionListener {
    /**
     * Limit shared by the INVITE, ringing, 200 OK and ACK loops; with retryCount starting at 0 and
     * the test retryCount > 15, a loop stops on its 16th run, about 30 s after the first at the
     * 2000 ms interval.
     */
    private final int maxRetries = 15;
    /**
     * RegisterRetryTask sends only while retryCount differs from 4, so counts 0 to 3 give four
     * REGISTERs at 0, 2, 4 and 6 s, and the run at 8 s reports failure.
     */
    private final int maxRegisterRetries = 4;
    private final int retryIntervalMs = 2000;
    private final int slowRetryIntervalMs = 10000;
    private final int timeoutMs = 5000;
    private CallSession agent;
    private String nonce;
    private String toUser;
    private String realm;
    /**
     * Counts REGISTER and INVITE rounds started by scheduleRegistration and startMediaThenInvite;
     * a challenge is answered only while it is below 3, and a 200 to REGISTER resets it.
     */
    private int attempts;
    /**
     * Raised by one in each startTransaction; sendAck lowers it again so the ACK reuses the
     * INVITE's number.
     */
    private int cseq;
    private int expires;
    private String instanceId;
    /**
     * Null for outgoing sessions until handleInDialog copies the to-tag from a matching response;
     * cleared again on a challenge and on a 200 to REGISTER.
     */
    private String localTag;
    private String method;
    private String qop;
    /**
     * One counter for whichever retry task is running; every method that schedules a task resets
     * it to 0 first.
     */
    private int retryCount;
    private String opaque;
    private String callId;
    private CallController media;
    /**
     * Sent between INVITE resends by InviteRetryTask when set and non-empty.
     */
    private String keepAliveMessage;

    private CallListener callback;
    private SipTransaction transaction;
    private Timer timer;
    private MediaDescriptor authType;

    /**
     * Uses dialog ids supplied by the caller; a blank localTag is replaced so every reply built
     * from this session carries a tag.
     */
    public SipSession(CallSession agent, String method, CallListener callback, String toUser, int cseq, String callId, String instanceId, String localTag) {
        this.agent = agent;
        this.media = agent.getController();
        this.callId = callId;
        this.instanceId = instanceId;
        this.cseq = cseq;
        this.method = method;
        this.callback = callback;
        attempts = 0;

        // A missing tag is replaced by a freshly generated one
        if (SipUtils.isBlank(localTag)) {
            this.localTag = TunnelUtils.randomHex();
        } else {
            this.localTag = localTag;
        }
        nonce = null;
        realm = null;
        qop = null;
        opaque = null;
        expires = 3600;
        authType = null;
        this.toUser = toUser;
    }

    /**
     * Starts a new dialog: the Call-ID is generated from the server host, the instance id is a
     * fixed value, and no local tag exists until a response supplies one.
     */
    public SipSession(CallSession agent, String method, CallListener callback, String toUser, int cseq) {
        this.agent = agent;
        this.media = agent.getController();
        this.callId = TunnelUtils.randomHash(this.media.getServerHost());
        this.instanceId = "4870e5ba-a991-4a92-897d-02754c8ae93e";
        this.cseq = cseq;
        this.method = method;
        this.callback = callback;
        this.attempts = 0;
        this.localTag = null;
        this.nonce = null;
        this.realm = null;
        this.qop = null;
        this.opaque = null;
        this.expires = 3600;
        this.authType = null;
        this.toUser = toUser;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public String getCallId() {
        return this.callId;
    }

    public String getLocalTag() {
        return this.localTag;
    }

    public int getCseq() {
        return this.cseq;
    }

    public String getToUser() {
        return this.toUser;
    }

    // Dialog identity as seen from this side; the tag order depends on the message direction
    public String buildIdentity(boolean sip, boolean hasTag) {
        // With callId "c", instanceId "i" and localTag "t": sip=true gives "c:t:i", or "c::i" when
        // hasTag is false; sip=false gives "c:i:t" or "c:i:".
        String dialogId;
        if (sip) {
            dialogId = this.callId + ":" + (hasTag ? this.localTag : "") + ":" + this.instanceId;
        } else {
            dialogId = this.callId + ":" + this.instanceId + ":" + (hasTag ? this.localTag : "");
        }
        return dialogId;
    }

    /**
     * Same parts with the tag and instance slots swapped, for messages whose tags are seen from
     * the other side, e.g. sip=true gives "c:i:t".
     */
    public String buildIdentityInverted(boolean sip, boolean hasTag) {
        // When hasTag is false the tag slot is empty but both separators stay, so sip=false gives
        // "c::i".
        String dialogId;
        if (sip) {
            dialogId = this.callId + ":" + this.instanceId + ":" + (hasTag ? this.localTag : "");
        } else {
            dialogId = this.callId + ":" + (hasTag ? this.localTag : "") + ":" + this.instanceId;
        }
        return dialogId;
    }

    @Override
    public void onRinging(int statusCode) {
        // Any provisional answer shows the request arrived, so resends stop while the transaction
        // stays open for the final response.
        stopTimer();
        // Only 180 changes the call state; other provisional codes such as 183 only stop the
        // resends.
        if (statusCode == 180) {
            this.callback.onStateChanged(CallSession.CallState.STATE_RINGING, 0);
        }
    }

    @Override
    public void onTrying() {
        // A 100 stops retransmission but keeps the transaction, so startTransaction still refuses
        // new non-BYE requests.
        stopTimer();
    }

    /**
     * cancel stops future runs and purge drops the cancelled tasks; nulling the field makes a
     * second call do nothing.
     */
    public void stopTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
        }
        this.timer = null;
    }

    public void startTransaction(String method) throws Exception {
        if (this.transaction != null) {
            // BYE may replace an open transaction: its resends stop, it is dropped, and the BYE
            // gets the next CSeq; any other method throws while one is open.
            if (method.equals("BYE")) {
                stopTimer();
                clearTransaction();
                this.cseq++;
                this.transaction = new SipTransaction(this.agent, method, this, this);
            } else {
                Logger.log("Already a transaction in progress");
                throw new Exception("Already a transaction in progress - " + this.transaction.getMethod());
            }
        } else {
            // Each new transaction takes the next number, e.g. an INVITE with cseq 1 goes out as
            // 2.
            this.cseq++;
            this.transaction = new SipTransaction(this.agent, method, this, this);
        }
    }

    public void clearTransaction() {
        stopTimer();
        this.transaction = null;
    }

    public void sendAck() throws Exception {
        // Throws if a transaction is open; onFinalResponse clears it before calling here.
        startTransaction("ACK");
        stopTimer();
        this.retryCount = 0;
        // Keeps the ACK on the INVITE's number: INVITE at 2, startTransaction raises it to 3, this
        // line returns it to 2.
        this.cseq--;
        this.timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
        // ACK goes at once and every 2000 ms; after 16 sends AckRetryTask calls onFinalResponse(0,
        // "ACK"), which with code 0 only stops the timer and clears the transaction.
        this.timer.schedule(new AckRetryTask(), 0, this.retryIntervalMs);
    }

    @Override
    public void onFinalResponse(int code, String requestMethod) {
        // Every final response ends the transaction and its timer first, so the branches below can
        // open a new one.
        stopTimer();
        clearTransaction();
        // Challenge: the request is sent again with the credentials set through the setters. A
        // third challenge in a row is a refusal, handled below.
        if ((code == 401 || code == 407) && this.attempts < 3) {
            // The resent request starts without a to-tag; handleInDialog takes a fresh one from
            // the next matching response.
            this.localTag = null;
            if (code == 403) {
                this.nonce = null;
                this.realm = null;
                this.qop = null;
                this.opaque = null;
            }
            // REGISTER is resent with no delay, an INVITE goes through the media thread again, and
            // a BYE restarts its resend loop; failures to restart are ignored.
            if (requestMethod.equals("REGISTER")) {
                try {
                    scheduleRegistration(0);
                    return;
                } catch (Exception e) {
                    return;
                }
            } else if (requestMethod.equals("INVITE")) {
                try {
                    startMediaThenInvite();
                    return;
                } catch (Exception e2) {
                    return;
                }
            } else if (requestMethod.equals("BYE")) {
                try {
                    bye();
                    return;
                } catch (Exception e3) {
                    return;
                }
            } else {
                return;
            }
        } else if (code == 202 && requestMethod.equals("INVITE")) {
            stopTimer();
        } else if (code == 200) {
            // The REGISTERED state is reported only when the agent is not inviting, ringing,
            // connected or taking a call, so a re-registration during a call leaves the call state
            // alone; the digest values are cleared so the next REGISTER starts without
            // credentials.
            if (requestMethod.equals("REGISTER")) {
                this.attempts = 0;
                if (!(this.agent.getState() == CallState.STATE_INVITING || this.agent.getState() == CallState.STATE_RINGING || this.agent.getState() == CallState.STATE_CONNECTED || this.agent.getState() == CallState.STATE_INCOMING)) {
                    this.callback.onStateChanged(CallState.STATE_REGISTERED, 0);
                }
                this.nonce = null;
                this.realm = null;
                this.qop = null;
                this.opaque = null;
                this.localTag = null;
            }
            // For a call session, a 200 to BYE or CANCEL returns the state to registered and then
            // reports the call ended with result 1.
            if (this.method.equals("INVITE") && (requestMethod.equals("BYE") || requestMethod.equals("CANCEL"))) {
                this.callback.onStateChanged(CallState.STATE_REGISTERED, 0);
            }
            if ((this.method.equals("REGISTER") && requestMethod.equals("UNREGISTER")) || (this.method.equals("INVITE") && (requestMethod.equals("BYE") || requestMethod.equals("CANCEL")))) {
                this.callback.onCallResult(this.method, 1);
            } else if (this.method.equals("INVITE") && requestMethod.equals("INVITE")) {
                this.nonce = null;
                try {
                    sendAck();
                } catch (Exception e4) {
                }
                this.callback.onStateChanged(CallState.STATE_CONNECTED, 0);
                this.media.startMedia(false);
            }
        } else if (code < 400 || code >= 500) {
            if (code >= 500 && code < 600) {
                callback.onErrorCode(method, 0, code);
            } else if (code >= 600 && code < 700) {
                if (code == 603 && requestMethod.equals("REGISTER")) {
                    callback.onStateChanged(CallState.STATE_FORBIDDEN, 0);
                }
                callback.onErrorCode(method, 0, code);
            }
        } else {
            // 401 and 407 land here only after the challenge limit; for REGISTER they, 403 and 404
            // all mark the account forbidden and are reported as 403.
            if ((code == 403 || code == 404 || code == 407 || code == 401) && requestMethod.equals("REGISTER")) {
                callback.onStateChanged(CallState.STATE_FORBIDDEN, 0);
                callback.onErrorCode(method, 0, 403);
                return;
            }
            callback.onErrorCode(method, 0, code);
        }
    }

    /**
     * Answers an incoming CANCEL or BYE with a 200 carrying the local tag, then reports the call
     * ended.
     */
    public void terminate(SipMessage input) {
        stopTimer();
        clearTransaction();
        this.agent.sendText(this.media.getMessageBuilder().buildOkWithTagResponse(input, this.localTag), 1);
        this.callback.onCallResult(this.method, 1);
    }

    public void handleCancel(SipMessage input) {
        stopTimer();
        String branchId = input.getHeader("branch");
        String callNumber = input.getHeader("sip-msg");
        // The reply echoes the request's CSeq; a missing or non-numeric header makes parseInt
        // throw, and the session's own number is used, e.g. "7" gives 7.
        int seq = this.cseq;
        try {
            seq = Integer.parseInt(input.getHeader("cseq-number"));
        } catch (Exception e) {
        }
        this.agent.sendText(this.media.getMessageBuilder().buildCancelOk(this.toUser, callNumber, branchId, input.getHeader("from-tag"), input.getHeader("to-tag"), seq, this.callId), 1);
        this.callback.onCallResult(this.method, 1);
    }

    /**
     * Same reply as handleCancel, built by the same builder method.
     */
    public void handleBye(SipMessage input) {
        stopTimer();
        String branchId = input.getHeader("branch");
        String callNumber = input.getHeader("sip-msg");
        int seq = this.cseq;
        try {
            seq = Integer.parseInt(input.getHeader("cseq-number"));
        } catch (Exception e) {
        }
        this.agent.sendText(this.media.getMessageBuilder().buildCancelOk(this.toUser, callNumber, branchId, input.getHeader("from-tag"), input.getHeader("to-tag"), seq, this.callId), 1);
        this.callback.onCallResult(this.method, 1);
    }


    /**
     * Sends one BYE with no resend timer and reports the call ended at once, without waiting for
     * an answer.
     */
    public void hangup() throws Exception {
        if (this.method.equals("INVITE")) {
            startTransaction("BYE");
            this.agent.sendText(this.media.getMessageBuilder().buildBye(this.toUser, this.transaction.getBranch(), this.localTag, this.instanceId, this.cseq, this.callId, this.nonce, this.authType, this.realm, this.qop, this.opaque), 1);
            this.callback.onCallResult(this.method, 1);
            return;
        }
        throw new Exception("No call in progress");
    }

    public void cancel() throws Exception {
        // CANCEL and then BYE go out on the current transaction's branch; a failure to build or
        // send either is ignored and the end is still reported.
        if (this.method.equals("INVITE")) {
            stopTimer();
            this.media.stopMedia();
            try {
                this.agent.sendText(this.media.getMessageBuilder().buildCancel(this.toUser, this.transaction.getBranch(), this.instanceId, this.localTag, this.cseq, this.callId), 1);
                this.agent.sendText(this.media.getMessageBuilder().buildBye(this.toUser, this.transaction.getBranch(), this.instanceId, this.localTag, this.cseq, this.callId, this.nonce, this.authType, this.realm, this.qop, this.opaque), 1);
            } catch (Exception e) {
            }
            this.callback.onCallResult(this.method, 1);
            return;
        }
        throw new Exception("No call in progress");
    }

    public void unregister() throws Exception {
        // Throws if a transaction is open; the request is sent once with the stored digest values
        // and the result is reported at once.
        startTransaction("UNREGISTER");
        stopTimer();
        this.agent.sendText(this.media.getMessageBuilder().buildRegisterWithAuth(this.toUser, this.transaction.getBranch(), this.instanceId, this.localTag, this.cseq, this.callId, this.nonce, this.authType, this.realm, this.qop, this.opaque), 1);
        this.callback.onCallResult(this.method, 1);
    }

    public void bye() throws Exception {
        if (this.method.equals("INVITE")) {
            startTransaction("BYE");
            // The first resend comes 2000 ms after the initial BYE and repeats until a final
            // response stops the timer, which is set first so that an answer at once finds it.
            this.timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
            this.timer.schedule(new ByeRetryTask(), this.retryIntervalMs, this.retryIntervalMs);
            this.agent.sendText(this.media.getMessageBuilder().buildBye(this.toUser, this.transaction.getBranch(), this.instanceId, this.localTag, this.cseq, this.callId, this.nonce, this.authType, this.realm, this.qop, this.opaque), 1);
            return;
        }
        throw new Exception("No call in progress");
    }

    /**
     * Stops the ringing timer and media before rejecting the call; a send failure is printed and
     * the end is still reported.
     */
    public void decline(SipMessage input) throws Exception {
        if (this.method.equals("INVITE")) {
            stopTimer();
            this.media.stopMedia();
            try {
                this.agent.sendText(this.media.getMessageBuilder().buildDeclineResponse(input, this.localTag), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.callback.onCallResult(this.method, 1);
            return;
        }
        throw new Exception("No call in progress");
    }

    public void handleInDialog(SipMessage sipReply) throws Exception {
        if (sipReply.getHeader("cseq-method").equals("INVITE")) {
            // Responses to INVITE update the contact user and address used by the message builder
            // for later requests.
            this.media.getMessageBuilder().setUserDomain(sipReply.getHeader("Contact-user"), sipReply.getHeader("Contact-ip"));
        }
        // Tag used for the dialog comparison; null when either side has none yet
        String dialogTag;
        // A valid message for this session's own method supplies the to-tag; otherwise a tag
        // missing on either side leaves the tag slot empty in the identity comparison.
        if (sipReply.getValid() && sipReply.getHeader("cseq-method").equals(this.method)) {
            this.localTag = sipReply.getHeader("to-tag");
            dialogTag = this.localTag;
        } else if (SipUtils.isBlank(this.localTag) || SipUtils.isBlank(sipReply.getHeader("to-tag"))) {
            dialogTag = null;
        } else {
            dialogTag = this.localTag;
        }
        // Messages whose dialog id differs from this session's layout are refused with an
        // exception.
        if (!sipReply.getDialogId(this.localTag != null).equals(buildIdentity(sipReply.getSip(), dialogTag != null))) {
            throw new Exception("Not the same dialog - " + this.method);
        } else if (!sipReply.getSip()) {
            if (this.transaction == null) {
                Logger.log("No transaction in progress - " + this.method);
                throw new Exception("No transaction in progress in - " + this.method);
            }
            try {
                this.transaction.onResponse(sipReply);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (sipReply.getHeader("sip-msg").equals("BYE")) {
            stopTimer();
            clearTransaction();
            handleBye(sipReply);
        } else if (sipReply.getHeader("sip-msg").equals("CANCEL")) {
            stopTimer();
            clearTransaction();
            handleCancel(sipReply);
        } else if (sipReply.getHeader("sip-msg").equals("NOTIFY")) {
            stopTimer();
            clearTransaction();
            this.agent.sendText(this.media.getMessageBuilder().buildOkEmptyResponse(sipReply, this.localTag), 1);
        }
    }

    public void handleIncoming(SipMessage input) throws Exception {
        // The first INVITE with no transaction open starts a RINGING transaction on the INVITE's
        // own branch; cseq is not raised here.
        if (this.transaction == null && input.getHeader("sip-msg").equals("INVITE")) {
            this.transaction = new SipTransaction(this.agent, "RINGING", this, this, input.getHeader("branch"));
            startRingingTimer(input);
        } else if (!isSameDialog(input)) {
            throw new Exception("Not in the same dialog");
        } else if (input.getHeader("sip-msg").equals("ACK")) {
            stopTimer();
        } else if (input.getHeader("sip-msg").equals("CANCEL") || input.getHeader("sip-msg").equals("BYE")) {
            terminate(input);
        }
    }

    /**
     * Compares against the inverted layout, filling the tag slot only when the message carries a
     * to-tag.
     */
    public boolean isSameDialog(SipMessage sipReply) {
        String toTag = sipReply.getHeader("to-tag");
        return sipReply.getDialogId(this.localTag != null).equals(buildIdentityInverted(sipReply.getSip(), !SipUtils.isBlank(toTag)));
    }

    public void startRingingTimer(SipMessage input) {
        stopTimer();
        this.retryCount = 0;
        this.timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
        // Ringing goes at once and every 10 s; after 16 sends ReplyRetryTask answers busy and
        // reports result 2, about 150 s after the INVITE.
        this.timer.schedule(new ReplyRetryTask(input), 0, this.slowRetryIntervalMs);
    }

    /**
     * waitMs delays only the first REGISTER; later ones follow every 2000 ms.
     */
    public void scheduleRegistration(long waitMs) throws Exception {
        startTransaction("REGISTER");
        stopTimer();
        this.retryCount = 0;
        this.timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
        this.timer.schedule(new RegisterRetryTask(), waitMs, this.retryIntervalMs);
        this.attempts++;
    }

    /**
     * Media startup and the INVITE loop run off the caller's thread. A media port of -1
     * is reported as error 400 and no INVITE is sent.
     */
    public void startMediaThenInvite() {
        Thread t = new Thread() {
            @Override
            public void run() {
                SipSession.this.media.openMedia();
                if (SipSession.this.media.getMediaPort() == -1) {
                    try {
                        throw new Exception("Media initialization failed");
                    } catch (Exception e) {
                        SipSession.this.callback.onErrorCode(SipSession.this.method, 0, 400);
                        return;
                    }
                } else {
                    try {
                        // If a transaction is already open the error is only printed and the
                        // INVITE loop still starts, using that transaction's branch.
                        SipSession.this.startTransaction("INVITE");
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    SipSession.this.stopTimer();
                    SipSession.this.retryCount = 0;
                    SipSession.this.attempts++;
                    SipSession.this.timer = new Timer(SipSession.this.method.equals("INVITE") ? "Invite thread" : "Register thread");
                    // First INVITE at once, then every 2000 ms until a response stops the timer or
                    // the retry limit is reached.
                    SipSession.this.timer.schedule(new InviteRetryTask(), 0, SipSession.this.retryIntervalMs);
                }
            }
        };
        t.start();
    }

    /**
     * Digest challenge values are stored as given and passed into every later request builder
     * until a 200 clears them.
     */
    public void setAuthType(MediaDescriptor authType) {
        this.authType = authType;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setQop(String qop) {
        this.qop = qop;
    }

    public void setOpaque(String opaque) {
        this.opaque = opaque;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setExpires(int expires) {
        this.expires = expires;
    }

    public int getExpires() {
        return this.expires;
    }

    public void onMediaStarted(SipMessage input, int mediaPort) {
        // A media port of -1 rejects the call as temporarily unavailable, reports result 0 and
        // shows a short Android toast.
        if (mediaPort == -1) {
            try {
                this.agent.sendText(this.media.getMessageBuilder().buildTemporarilyUnavailableResponse(input, this.localTag), 1);
            } catch (Exception e) {
            }
            stopTimer();
            this.callback.onCallResult(this.method, 0);
            Toast.makeText(this.agent.getContext(), "Failed to initialized media", Toast.LENGTH_SHORT).show();
            return;
        }
        // Media starts with true here, against false after an outgoing call is answered.
        this.media.startMedia(true);
        stopTimer();
        this.retryCount = 0;
        this.timer = new Timer(this.method.equals("INVITE") ? "Invite thread" : "Register thread");
        // The 200 OK with the media port is resent every 2000 ms until an ACK in handleIncoming
        // stops it or 16 sends end it.
        this.timer.schedule(new RetransmitTask(input, mediaPort), 0, this.retryIntervalMs);
    }

    public void setKeepAliveMessage(String message) {
        this.keepAliveMessage = message;
    }

    private class ReplyRetryTask extends TimerTask {
        SipMessage input;

        public ReplyRetryTask(SipMessage sipReply) {
            this.input = sipReply;
        }

        @Override
        public void run() {
            // Each run resends the ringing reply and counts it.
            SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildRingingResponse(this.input, SipSession.this.localTag), 1);
            SipSession.this.retryCount++;
            if (SipSession.this.retryCount > SipSession.this.maxRetries) {
                SipSession.this.stopTimer();
                SipSession.this.clearTransaction();
                // After the 16th ringing send, the call is rejected as busy and reported with
                // result 2.
                SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildBusyHereResponse(this.input, SipSession.this.localTag), 1);
                SipSession.this.callback.onCallResult(SipSession.this.method, 2);
            }
        }
    }

    private class RegisterRetryTask extends TimerTask {
        private RegisterRetryTask() {
        }

        @Override
        public void run() {
            if (SipSession.this.retryCount != SipSession.this.maxRegisterRetries) {
                try {
                    Logger.log("register sip " + SipSession.this.retryCount);
                    SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildRegister(SipSession.this.transaction.getBranch(), SipSession.this.instanceId, SipSession.this.localTag, SipSession.this.cseq, SipSession.this.callId, SipSession.this.nonce, SipSession.this.authType, SipSession.this.realm, SipSession.this.qop, SipSession.this.opaque), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            SipSession.this.retryCount++;
            if (SipSession.this.retryCount > SipSession.this.maxRegisterRetries) {
                SipSession.this.retryCount = 0;
                SipSession.this.stopTimer();
                SipSession.this.callback.onErrorCode(SipSession.this.method, 2, -12);
            }
        }
    }

    private class InviteRetryTask extends TimerTask {
        private InviteRetryTask() {
        }

        @Override
        public void run() {
            try {
                // Keep-alive goes only on even, non-zero counts below the limit, when the agent
                // exists and the message is non-empty: counts 2, 4 up to 14 give seven, each
                // before that run's INVITE.
                if (!(SipSession.this.retryCount == SipSession.this.maxRetries || SipSession.this.keepAliveMessage == null || SipSession.this.keepAliveMessage.isEmpty() || SipSession.this.agent == null || SipSession.this.retryCount % 2 != 0 || SipSession.this.retryCount == 0)) {
                    SipSession.this.agent.sendText(SipSession.this.keepAliveMessage, 1);
                }
                // INVITEs go on counts 0 to 14, so 15 are sent; the run at count 15 sends nothing.
                if (SipSession.this.retryCount != SipSession.this.maxRetries) {
                    // The media port goes into the INVITE as a decimal string.
                    SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildInvite(SipSession.this.media.getLocalAddress(), SipSession.this.toUser, "" + SipSession.this.media.getMediaPort(), SipSession.this.transaction.getBranch(), SipSession.this.instanceId, SipSession.this.localTag, SipSession.this.cseq, SipSession.this.callId, SipSession.this.nonce, SipSession.this.authType, SipSession.this.realm, SipSession.this.qop, SipSession.this.opaque), 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SipSession.this.retryCount++;
            // The increment after the count-15 run makes 16, which ends the loop and reports error
            // -12 with stage 2.
            if (SipSession.this.retryCount > SipSession.this.maxRetries) {
                SipSession.this.stopTimer();
                SipSession.this.callback.onErrorCode(SipSession.this.method, 2, -12);
            }
        }
    }

    /**
     * Resends the BYE on each run; a failure to build or send stops the resends and is logged.
     */
    private class ByeRetryTask extends TimerTask {
        private ByeRetryTask() {
        }

        @Override
        public void run() {
            try {
                SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildBye(SipSession.this.toUser, SipSession.this.transaction.getBranch(), SipSession.this.instanceId, SipSession.this.localTag, SipSession.this.cseq, SipSession.this.callId, SipSession.this.nonce, SipSession.this.authType, SipSession.this.realm, SipSession.this.qop, SipSession.this.opaque), 1);
                SipSession.this.callback.onErrorCode(SipSession.this.method, 2, -12);
            } catch (Exception e) {
                SipSession.this.stopTimer();
                SipSession.this.callback.onErrorCode(SipSession.this.method, 2, -12);
                Logger.log("Invite end from bye task");
                e.printStackTrace();
            }
        }
    }

    private class RetransmitTask extends TimerTask {
        SipMessage input;
        int mediaPort;

        public RetransmitTask(SipMessage input, int mediaPort) {
            this.input = input;
            this.mediaPort = mediaPort;
        }

        @Override
        public void run() {
            // The 200 OK carries the tunnel's local address and the media port as a decimal
            // string.
            SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildOkResponse(SipSession.this.media.getTunnel().getLocalAddress(), this.input, "" + this.mediaPort, SipSession.this.localTag), 1);
            SipSession.this.retryCount++;
            // After 16 sends the transaction is cleared without reporting anything.
            if (SipSession.this.retryCount > SipSession.this.maxRetries) {
                SipSession.this.stopTimer();
                SipSession.this.clearTransaction();
            }
        }
    }

    private class AckRetryTask extends TimerTask {
        @Override
        public void run() {
            try {
                SipSession.this.agent.sendText(SipSession.this.media.getMessageBuilder().buildAck(SipSession.this.toUser, SipSession.this.transaction.getBranch(), SipSession.this.instanceId, SipSession.this.localTag, SipSession.this.cseq, SipSession.this.callId, SipSession.this.nonce, SipSession.this.authType, SipSession.this.realm, SipSession.this.qop, SipSession.this.opaque), 1);
                // Counted only after a successful send, so failed sends do not move the loop
                // toward its limit.
                SipSession.this.retryCount++;
                if (SipSession.this.retryCount > SipSession.this.maxRetries) {
                    // Code 0 passes no branch of onFinalResponse except the timer stop and
                    // transaction clear at its start.
                    SipSession.this.onFinalResponse(0, "ACK");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
