/*
 * Stands in for the operator's SIP side, which can't be had here: its registrar and softswitch
 * (a B2BUA that answers every call itself) and its media peer, which echoes RTP. Plain Java, no
 * Android classes. TunnelProxy hands it each payload it decoded from a client (SIP text, a plain
 * text line, or RTP: first byte 0x80-0xBF) together with the Downlink that reaches that client.
 *
 * - REGISTER without Authorization: 401 with WWW-Authenticate (realm "operator", a fresh nonce,
 *   qop "auth"). With it: the digest is checked (HA2 = MD5("REGISTER:" + the header's uri)), then
 *   200 with the expiry asked for (Expires and Contact expires), keeping the binding: the
 *   Downlink, Contact and Call-ID the user registered with. An unknown user or a wrong password
 *   gets 403 and no binding (after setRechallenge(true), a new 401 challenge, as some registrars
 *   do). An un-REGISTER (expires 0) with the binding's Call-ID removes it without a new
 *   challenge: the client sends it once and awaits no answer.
 * - Balance: the client's plain text line "BALANCE <user>" is answered, for a registered user,
 *   with the account's balance as plain text through the tunnel.
 * - INVITE from a client: 407 with Proxy-Authenticate, then the digest of the repeated INVITE is
 *   checked (403 if wrong). Number rule: a number that starts with "404" is not served and gets
 *   404 Not Found; every other number is served: 100, 180, then 200 with SDP offering payload
 *   type 0 (G.711 u-law) and telephone-event 101 on its own RTP port 40000. RTP that arrives is
 *   sent back as it is (echo); telephone events (payload type 101) are logged, not echoed.
 *   BYE gets 200; CANCEL gets 200 and 487 for the unanswered INVITE; the BYE the client sends
 *   after a CANCEL gets 481.
 * - Commands: callClient(user, from) sends an INVITE with SDP offering payload type 0 from
 *   "from" through the Downlink the user registered from, and ACKs its answer; cancelCall()
 *   cancels that call before it is answered; endCall() sends BYE in the current call, whichever
 *   side started it; sendNotice(text) sends the operator's notice (e.g. "CALL LIMIT EXCEED",
 *   "NVC") as a SIP MESSAGE with Content-Type text/plain to the user of the current call, else
 *   to the user who registered last; setSilent(true) leaves everything unanswered (it is still
 *   recorded).
 * - Getters for what it saw: requests and responses (raw text), registered users, the expiry
 *   of the last REGISTER, DTMF events, the number of RTP packets.
 */
package com.welrarel.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipSwitch {

    public static class Account {
        public String user, password, provider, balance;
    }

    public interface Downlink {
        void send(byte[] raw);
    }

    private static final String REALM = "operator";
    private static final int RTP_PORT = 40000;
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))");

    private static class Binding {
        Downlink link;
        String callId;
        String contact;
        String server;
    }

    // One call; "local" is the switch's party (the number called, or the caller it plays).
    private static class Call {
        boolean fromClient;
        String user;
        Downlink link;
        String server;
        String target;
        String callId;
        String localUser;
        String tag;
        String peerTag = "";
        String branch;
        int cseq;
        Msg invite;
        String finalResponse;
        boolean answered, cancelled, ended;
    }

    private final Map<String, Account> accounts;
    private final Map<String, Binding> bindings = new HashMap<>();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, Call> calls = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Call current;
    private String lastUser;
    private boolean silent;
    private boolean rechallenge;
    private int lastExpires = -1;
    private long lastDtmfStamp = -1;
    private int rtpPackets;
    private final List<String> requests = new ArrayList<>();
    private final List<String> responses = new ArrayList<>();
    private final List<Integer> dtmfEvents = new ArrayList<>();

    // The accounts it serves, by user name; read on each request, so later additions count.
    public SipSwitch(Map<String, Account> accounts) {
        this.accounts = accounts;
    }

    public synchronized void onPayload(byte[] payload, Downlink back) {
        if (payload == null || payload.length == 0) {
            return;
        }
        int first = payload[0] & 0xff;
        if (first >= 0x80 && first <= 0xbf) {
            onRtp(payload, back);
            return;
        }
        String text = new String(payload, StandardCharsets.UTF_8);
        if (text.startsWith("BALANCE ")) {
            String user = text.substring(8).trim();
            Account account = accounts.get(user);
            if (!silent && account != null && account.balance != null && bindings.containsKey(user)) {
                send(back, account.balance);
            }
            return;
        }
        Msg msg = Msg.parse(text);
        if (msg.isResponse()) {
            responses.add(text);
            if (!silent) {
                onResponse(msg);
            }
        } else if (msg.first.endsWith(" SIP/2.0")) {
            requests.add(text);
            if (!silent) {
                onRequest(msg, back);
            }
        }
    }

    private void onRequest(Msg req, Downlink back) {
        String method = req.first.substring(0, req.first.indexOf(' '));
        if (method.equals("REGISTER")) {
            onRegister(req, back);
        } else if (method.equals("INVITE")) {
            onInvite(req, back);
        } else if (method.equals("BYE")) {
            Call call = calls.get(req.get("Call-ID"));
            if (call == null || call.cancelled) {
                send(back, reply(req, "481 Call/Transaction Does Not Exist", null, "", ""));
            } else {
                call.ended = true;
                send(back, reply(req, "200 OK", null, "", ""));
            }
        } else if (method.equals("CANCEL")) {
            send(back, reply(req, "200 OK", null, "", ""));
            Call call = calls.get(req.get("Call-ID"));
            if (call != null && call.fromClient && !call.answered && !call.ended) {
                call.cancelled = true;
                call.ended = true;
                send(back, reply(call.invite, "487 Request Terminated", call.tag, "", ""));
            }
        }
        // ACKs (and anything else) need no answer.
    }

    private void onRegister(Msg req, Downlink back) {
        String user = userOf(req.get("To"));
        int expires = expiresOf(req);
        lastExpires = expires;
        Binding binding = bindings.get(user);
        if (expires == 0 && binding != null && binding.callId.equals(req.get("Call-ID"))) {
            bindings.remove(user);
            send(back, reply(req, "200 OK", tag(), "", ""));
            return;
        }
        String auth = req.get("Authorization");
        if (auth.isEmpty()) {
            challenge(req, back, "401 Unauthorized", "WWW-Authenticate");
            return;
        }
        Account account = check(auth, "REGISTER");
        if (account == null || !account.user.equals(user)) {
            if (rechallenge) {
                challenge(req, back, "401 Unauthorized", "WWW-Authenticate");
                return;
            }
            send(back, reply(req, "403 Forbidden", tag(), "", ""));
            return;
        }
        String contact = uriOf(req.get("Contact"));
        if (expires == 0) {
            bindings.remove(user);
        } else {
            binding = new Binding();
            binding.link = back;
            binding.callId = req.get("Call-ID");
            binding.contact = contact;
            binding.server = hostPortOf(req.first.split(" ")[1]);
            bindings.put(user, binding);
            lastUser = user;
        }
        send(back, reply(req, "200 OK", tag(),
                "Contact: <" + contact + ">;expires=" + expires + "\r\nExpires: " + expires + "\r\n", ""));
    }

    private void onInvite(Msg req, Downlink back) {
        Call call = calls.get(req.get("Call-ID"));
        if (call != null && call.fromClient && call.invite.get("CSeq").equals(req.get("CSeq"))) {
            // A retransmission: the answer goes again.
            if (call.finalResponse != null) {
                send(back, call.finalResponse);
            }
            return;
        }
        String auth = req.get("Proxy-Authorization");
        if (auth.isEmpty()) {
            challenge(req, back, "407 Proxy Authentication Required", "Proxy-Authenticate");
            return;
        }
        Account account = check(auth, "INVITE");
        String caller = userOf(req.get("From"));
        if (account == null || !account.user.equals(caller)) {
            send(back, reply(req, "403 Forbidden", tag(), "", ""));
            return;
        }
        call = new Call();
        call.fromClient = true;
        call.user = caller;
        call.link = back;
        call.server = hostPortOf(req.first.split(" ")[1]);
        call.target = uriOf(req.get("Contact"));
        call.callId = req.get("Call-ID");
        call.localUser = userOf(req.get("To"));
        call.tag = tag();
        call.peerTag = tagOf(req.get("From"));
        call.invite = req;
        calls.put(call.callId, call);
        current = call;
        if (call.localUser.startsWith("404")) {
            call.ended = true;
            call.finalResponse = reply(req, "404 Not Found", call.tag, "", "");
            send(back, call.finalResponse);
            return;
        }
        String contact = "Contact: <sip:" + call.localUser + "@" + call.server + ">\r\n";
        send(back, reply(req, "100 Trying", null, "", ""));
        send(back, reply(req, "180 Ringing", call.tag, contact, ""));
        call.answered = true;
        call.finalResponse = reply(req, "200 OK", call.tag,
                contact + "Content-Type: application/sdp\r\n", sdp(call.server));
        send(back, call.finalResponse);
    }

    // Answers to what the switch sent: a called client's 180/200 give its tag; its answer is ACKed.
    private void onResponse(Msg resp) {
        Call call = calls.get(resp.get("Call-ID"));
        if (call == null || call.fromClient || !resp.cseqMethod().equals("INVITE")) {
            return;
        }
        int status = resp.status();
        if (!tagOf(resp.get("To")).isEmpty()) {
            call.peerTag = tagOf(resp.get("To"));
        }
        if (status >= 200) {
            if (status < 300) {
                call.answered = true;
            } else {
                call.ended = true;
            }
            send(call.link, request(call, "ACK", 1, status < 300 ? branch() : call.branch, true, "", ""));
        }
    }

    private void onRtp(byte[] rtp, Downlink back) {
        rtpPackets++;
        if (silent || rtp.length < 12) {
            return;
        }
        if ((rtp[1] & 0x7f) != 101) {
            send(back, rtp);
            return;
        }
        int offset = 12 + 4 * (rtp[0] & 0x0f);
        long stamp = ((rtp[4] & 0xffL) << 24) | ((rtp[5] & 0xff) << 16) | ((rtp[6] & 0xff) << 8) | (rtp[7] & 0xff);
        // One event is several packets with the same timestamp; the first carries the marker bit.
        if (rtp.length > offset && ((rtp[1] & 0x80) != 0 || stamp != lastDtmfStamp)) {
            dtmfEvents.add(rtp[offset] & 0xff);
        }
        lastDtmfStamp = stamp;
    }

    // Commands

    public synchronized boolean callClient(String user, String from) {
        Binding binding = bindings.get(user);
        if (binding == null) {
            return false;
        }
        Call call = new Call();
        call.user = user;
        call.link = binding.link;
        call.server = binding.server;
        call.target = binding.contact;
        call.localUser = from;
        call.callId = randomHex(8) + "@" + hostOf(binding.server);
        call.tag = tag();
        call.branch = branch();
        call.cseq = 1;
        calls.put(call.callId, call);
        current = call;
        send(call.link, request(call, "INVITE", call.cseq, call.branch, false,
                "Contact: <sip:" + from + "@" + call.server + ">\r\nContent-Type: application/sdp\r\n",
                sdp(call.server)));
        return true;
    }

    public synchronized boolean cancelCall() {
        Call call = current;
        if (call == null || call.fromClient || call.answered || call.ended) {
            return false;
        }
        call.cancelled = true;
        call.ended = true;
        send(call.link, request(call, "CANCEL", 1, call.branch, false, "", ""));
        return true;
    }

    public synchronized boolean endCall() {
        Call call = current;
        if (call == null || !call.answered || call.ended) {
            return false;
        }
        call.ended = true;
        call.cseq++;
        send(call.link, request(call, "BYE", call.cseq, branch(), true, "", ""));
        return true;
    }

    public synchronized boolean sendNotice(String text) {
        String user = current != null && !current.ended ? current.user : lastUser;
        Binding binding = user == null ? null : bindings.get(user);
        if (binding == null) {
            return false;
        }
        Call notice = new Call();
        notice.target = binding.contact;
        notice.server = binding.server;
        notice.localUser = "operator";
        notice.user = user;
        notice.tag = tag();
        notice.callId = randomHex(8) + "@" + hostOf(binding.server);
        send(binding.link, request(notice, "MESSAGE", 1, branch(), false,
                "Content-Type: text/plain\r\n", text));
        return true;
    }

    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }

    public synchronized void setRechallenge(boolean rechallenge) {
        this.rechallenge = rechallenge;
    }

    // What it saw

    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> getResponses() {
        return new ArrayList<>(responses);
    }

    public synchronized Set<String> getRegistrations() {
        return new HashSet<>(bindings.keySet());
    }

    public synchronized int getLastExpires() {
        return lastExpires;
    }

    public synchronized List<Integer> getDtmfEvents() {
        return new ArrayList<>(dtmfEvents);
    }

    public synchronized int getRtpPackets() {
        return rtpPackets;
    }

    // Digest

    private void challenge(Msg req, Downlink back, String status, String header) {
        String nonce = randomHex(16);
        nonces.add(nonce);
        send(back, reply(req, status, tag(), header + ": Digest realm=\"" + REALM + "\", nonce=\"" + nonce
                + "\", qop=\"auth\", algorithm=MD5\r\n", ""));
    }

    // The account whose password gives the header's response, or null.
    private Account check(String header, String method) {
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header);
        while (m.find()) {
            p.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
        }
        Account account = p.get("username") == null ? null : accounts.get(p.get("username"));
        String nonce = p.get("nonce");
        if (account == null || nonce == null || !nonces.contains(nonce)) {
            return null;
        }
        String ha1 = md5(account.user + ":" + REALM + ":" + account.password);
        String ha2 = md5(method + ":" + p.get("uri"));
        String qop = p.get("qop");
        String expected = qop != null && qop.contains("auth")
                ? md5(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);
        return expected.equalsIgnoreCase(p.get("response")) ? account : null;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Messages

    private String reply(Msg req, String status, String toTag, String extra, String body) {
        String to = req.get("To");
        if (toTag != null && tagOf(to).isEmpty()) {
            to += ";tag=" + toTag;
        }
        return finish(new StringBuilder("SIP/2.0 " + status + "\r\n"
                + "Via: " + req.get("Via") + "\r\n"
                + "From: " + req.get("From") + "\r\n"
                + "To: " + to + "\r\n"
                + "Call-ID: " + req.get("Call-ID") + "\r\n"
                + "CSeq: " + req.get("CSeq") + "\r\n"
                + extra), body);
    }

    private String request(Call call, String method, int cseq, String branch, boolean withPeerTag,
            String extra, String body) {
        return finish(new StringBuilder(method + " " + call.target + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP " + call.server + ";branch=" + branch + "\r\n"
                + "From: <sip:" + call.localUser + "@" + call.server + ">;tag=" + call.tag + "\r\n"
                + "To: <sip:" + call.user + "@" + call.server + ">"
                + (withPeerTag && !call.peerTag.isEmpty() ? ";tag=" + call.peerTag : "") + "\r\n"
                + "Call-ID: " + call.callId + "\r\n"
                + "CSeq: " + cseq + " " + method + "\r\n"
                + "Max-Forwards: 70\r\n"
                + extra), body);
    }

    private static String finish(StringBuilder message, String body) {
        return message.append("Content-Length: ").append(body.getBytes(StandardCharsets.UTF_8).length)
                .append("\r\n\r\n").append(body).toString();
    }

    private static String sdp(String server) {
        String host = hostOf(server);
        return "v=0\r\n"
                + "o=- 1 1 IN IP4 " + host + "\r\n"
                + "s=SipSwitch\r\n"
                + "c=IN IP4 " + host + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + RTP_PORT + " RTP/AVP 0 101\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\n"
                + "a=fmtp:101 0-15\r\n"
                + "a=ptime:20\r\n";
    }

    private static void send(Downlink link, String text) {
        send(link, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Downlink link, byte[] raw) {
        try {
            link.send(raw);
        } catch (RuntimeException e) {
            // a client gone away
        }
    }

    private String tag() {
        return randomHex(8);
    }

    private String branch() {
        return "z9hG4bK" + randomHex(8);
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // Header pieces

    private static int expiresOf(Msg req) {
        try {
            return Integer.parseInt(req.get("Expires"));
        } catch (NumberFormatException e) {
            Matcher m = Pattern.compile(";expires=(\\d+)").matcher(req.get("Contact"));
            return m.find() ? Integer.parseInt(m.group(1)) : 3600;
        }
    }

    // "<sip:u@h:p>;tag=x" -> "x"
    private static String tagOf(String header) {
        int at = header.indexOf(";tag=");
        if (at < 0) {
            return "";
        }
        String tag = header.substring(at + 5);
        int end = tag.indexOf(';');
        return end < 0 ? tag : tag.substring(0, end);
    }

    // "<sip:u@h:p>;expires=1" -> "sip:u@h:p"
    private static String uriOf(String header) {
        int open = header.indexOf('<');
        int close = header.indexOf('>');
        return open >= 0 && close > open ? header.substring(open + 1, close) : header;
    }

    // "<sip:u@h:p>" -> "u"
    private static String userOf(String header) {
        String uri = uriOf(header);
        int at = uri.indexOf('@');
        return uri.startsWith("sip:") && at > 0 ? uri.substring(4, at) : "";
    }

    // "sip:u@h:p;lr" -> "h:p"
    private static String hostPortOf(String uri) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
        rest = rest.substring(rest.indexOf('@') + 1);
        int semi = rest.indexOf(';');
        return semi < 0 ? rest : rest.substring(0, semi);
    }

    private static String hostOf(String hostPort) {
        int colon = hostPort.indexOf(':');
        return colon < 0 ? hostPort : hostPort.substring(0, colon);
    }

    // A SIP message: first line, headers (the first of each name, looked up without case), body.
    private static class Msg {
        String first;
        final Map<String, String> headers = new HashMap<>();

        static Msg parse(String text) {
            Msg msg = new Msg();
            int end = text.indexOf("\r\n\r\n");
            String[] lines = (end < 0 ? text : text.substring(0, end)).split("\r\n");
            msg.first = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    msg.headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(),
                            lines[i].substring(colon + 1).trim());
                }
            }
            return msg;
        }

        String get(String name) {
            String value = headers.get(name.toLowerCase());
            return value == null ? "" : value;
        }

        boolean isResponse() {
            return first.startsWith("SIP/2.0 ");
        }

        int status() {
            try {
                return Integer.parseInt(first.split(" ")[1]);
            } catch (RuntimeException e) {
                return -1;
            }
        }

        String cseqMethod() {
            String[] parts = get("CSeq").split(" ");
            return parts.length > 1 ? parts[1] : "";
        }
    }
}
