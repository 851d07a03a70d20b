/*
 * Parses a raw SIP message into a table of header values, then derives convenience keys such as
 * FROM-TAG, VIA-IP or RTP-SEND-PORT from those headers. The constructor decodes the bytes and runs
 * parse, which sorts the first line into a status line or a request line, collects header lines
 * and single-letter SDP lines, and then runs the derived-field parsers over the same table. Every
 * key is stored upper-cased, so getHeader matches names in any case, and a missing key reads as an
 * empty string. Derived keys share the table with real headers, so a parameter name such as REALM
 * or RPORT can overwrite a header of that name.
 */
package com.welrarel.network;

import java.util.Hashtable;

public class SipMessage {
    byte[] raw;
    /**
     * True only when the first line is a status line starting with SIP/; a request line sets it
     * false even when it parses.
     */
    boolean valid = true;
    private Hashtable<String, String> headers;
    /**
     * Set true only by parseRequestLine when the third token of the first line starts with SIP/;
     * stays false for responses.
     */
    private boolean sip;
    /**
     * Set only by parseSdp, so it stays false for messages without an SDP body.
     */
    private boolean annexB;
    int statusCode;
    String reason;

    public SipMessage(byte[] sipMessage, int len) {
        String sipstr = new String(sipMessage, 0, len);

        // The bytes are re-encoded from the decoded string, so raw can differ from the input when
        // the platform charset cannot round-trip them.
        raw = sipstr.getBytes();
        headers = new Hashtable<>();
        parse(sipstr);
    }

    private void putHeader(String sipAttr, String sipVal) {
        headers.put(sipAttr.toUpperCase(), sipVal);
    }

    private void parse(String sipMessage) {
        String[] lines = sipMessage.split("\r\n");

        if (lines.length > 0) {
            String[] param = lines[0].split(" ");

            if (param.length > 0) {
                try {
                    String codeAndUri = param[0];
                    // A token with no slash makes indexOf return -1 and substring throw, which
                    // lands in the catch below and is handled the same way as a non-SIP token.
                    if (!codeAndUri.substring(0, codeAndUri.indexOf("/")).equals("SIP")) {
                        valid = false;
                        // Parsing continues only if the line is a request line such as INVITE
                        // sip:bob@host SIP/2.0.
                        if (parseRequestLine(sipMessage) == false) return;
                    }
                } catch (Exception x) {
                    valid = false;
                    if (parseRequestLine(sipMessage) == false) return;
                }

                try {
                    // For a request, param[1] is the URI, so statusCode becomes -1; for "SIP/2.0
                    // 200 OK" it becomes 200.
                    statusCode = Integer.parseInt(param[1]);
                } catch (Exception x) {
                    statusCode = -1;
                }

                reason = "";
                // Joins the remaining tokens, so "SIP/2.0 486 Busy Here" gives reason "Busy Here".
                for (int i = 2; i < param.length; i++) {
                    if (i != 2) reason += " ";
                    reason += param[i];
                }

                // parse out the remaining headers
                for (int l = 1; l < lines.length; l++) {
                    try {
                        // Message Body
                        if (lines[l].length() == 0 && isTextContent() && findHeader("sip-msg").equalsIgnoreCase("MESSAGE")) { // Empty line ends the headers

                            StringBuilder s_msgBody = new StringBuilder();
                            for (int k = l + 1; k < lines.length; k++) {
                                if (k != l + 1) s_msgBody.append("\n");
                                s_msgBody.append(lines[k]);
                            }

                            if (0 < s_msgBody.length()) {
                                putHeader("msg_body", s_msgBody.toString());
                            }
                            break;
                        } else if (lines[l].length() > 1 && lines[l].charAt(1) == '=') {
                            String sipValue = lines[l].substring(2).trim();
                            if (headers.containsKey(lines[l].substring(0, 1).toUpperCase())) {
                                sipValue = findHeader((lines[l].substring(0, 1)).toUpperCase()) + " " + lines[l].substring(2).trim();
                            }
                            putHeader(lines[l].substring(0, 1), sipValue);
                        }

                        // General header
                        if ((lines[l].indexOf(':')) != -1) {
                            putHeader(lines[l].substring(0, (lines[l].indexOf(':'))).toUpperCase(), lines[l].substring(lines[l].indexOf(':') + 1).trim());
                        }
                    } catch (Exception x) {
                    }
                }

                // These run after all lines are read because each one reads keys stored above;
                // parseSdp needs the C, M and A letters and CONTENT-TYPE.
                parseProxyAuthenticate();
                parseWwwAuthenticate();
                parseVia();
                parseFrom();
                parseTo();
                parseCSeq();
                parseSdp();
                parseContact();
            } else {
                // Reached when the first line holds only spaces, since split then returns no
                // tokens.
                valid = false;
                return;
            }
        }
    }

    private boolean parseRequestLine(String sipMessage) {
        String[] lines = sipMessage.split("\r\n");

        if (lines.length > 0) {
            String[] param = lines[0].split(" ");

            try {
                String codeAndUri = param[2];
                if (codeAndUri.substring(0, codeAndUri.indexOf("/")).equals("SIP")) {
                    sip = true;

                    String s_method = param[0];         // Method : INVITE or something
                    String s_ruri = param[1];           // Request URI : sip:UserA@10.106.150.62:7090

                    // save out the first line of request
                    headers.put("sip-msg".toUpperCase(), s_method);
                    headers.put("sip-uri".toUpperCase(), s_ruri);
                } else {
                    sip = false;
                }
            } catch (Exception x) {
                sip = false;
            }
        }

        return sip;
    }

    private String findHeader(String s) {
        String value = headers.get(s.toUpperCase());
        return value == null ? "" : value;
    }

    // Splits the challenge parameters into separate header entries
    private void parseProxyAuthenticate() {
        String proxyAuth = getHeader("Proxy-Authenticate");
        if (SipUtils.isBlank(proxyAuth)){
            return;
        }
        // "Digest realm=\"x\", nonce=\"n\"" splits into Digest, realm="x", an empty token and
        // nonce="n", giving DIGEST=Digest, REALM=x and NONCE=n with quotes removed. A token
        // without = is stored as its own value.
        String[] proxyAuthValues = proxyAuth.split(",| ");
        for(int i=0; i<proxyAuthValues.length; i++){
            String[] keyValue = proxyAuthValues[i].trim().split("=", 2);
            if(keyValue.length ==1){
                headers.put(keyValue[0].toUpperCase(), keyValue[0]);

            }else if(keyValue.length >1){
                headers.put(keyValue[0].toUpperCase(), keyValue[1].replaceAll("\"",""));
            }
        }
    }

    private void parseWwwAuthenticate() {
        String wwwAuth = getHeader("WWW-Authenticate");
        if (SipUtils.isBlank(wwwAuth)){
            return;
        }
        String[] wwwAuthValues = wwwAuth.split(",| ");
        for(int i=0; i<wwwAuthValues.length; i++){
            String[] keyValue = wwwAuthValues[i].trim().split("=", 2);
            if(keyValue.length ==1){
                headers.put(keyValue[0].toUpperCase(), keyValue[0]);
            }else if(keyValue.length >1){
                headers.put(keyValue[0].toUpperCase(), keyValue[1].replaceAll("\"",""));
            }
        }
    }

    private void parseContact() {
        String contactString = getHeader("contact");
        if (SipUtils.isBlank(contactString)){
            return;
        }
        String[] contactParts = contactString.split("<|>|;| ");

        String contact = null;
        for(int i = 0; i < contactParts.length; i++){
            if(!contactParts[i].isEmpty()
                    && ContactAddress.isSipUri(contactParts[i]) ){
                contact = contactParts[i];
                break;
            }
        }

        if(contact==null) {
            return;
        }

        ContactAddress contactAddress = new ContactAddress();
        contactAddress.parse(contact);

        headers.put("Contact-user".toUpperCase(), contactAddress.user);
        headers.put("Contact-ip".toUpperCase(), contactAddress.address);

        String expire = "";
        for(int i = 0; i < contactParts.length; i++) {
            // Each expires= part overwrites the last, so with several the final one wins;
            // "expires=3600" stores 3600.
            if(contactParts[i].startsWith("expires=")) {
                expire = contactParts[i];
                headers.put("Contact-expire".toUpperCase(), expire.substring(expire.indexOf('=') + 1));
            }
        }
    }

    private void parseSdp() {
        if (isSdpContent() == false) return;

        String s_connection = findHeader("c");
        if (s_connection.length() > 0) {
            String[] fields = s_connection.split(" ");
            try {
                headers.put("rtp-send-ip".toUpperCase(), fields[fields.length - 1]);
            } catch (Exception x) {
            }
        }

        String s_media = findHeader("m");
        if (s_media.length() > 0) {
            String[] fields = s_media.split(" ");                      // m=audio 2344 RTP/AVP 0 1
            try {
                headers.put("rtp-send-port".toUpperCase(), fields[1]);
                // Codecs are checked in the order the m line lists them, and the first of 97, 18,
                // 0 or 3 wins. For "audio 2344 RTP/AVP 8 0 18" the result is 0. A non-numeric
                // token throws and ends the scan, but the port has already been stored.
                for (int i = 3; i < fields.length; i++) {
                    if (Integer.parseInt(fields[i]) == 97) {
                        headers.put("rtp-payload-type".toUpperCase(), fields[i]);
                        break;
                    } else if (Integer.parseInt(fields[i]) == 18) {
                        headers.put("rtp-payload-type".toUpperCase(), fields[i]);
                        break;
                    } else if (Integer.parseInt(fields[i]) == 0) {
                        headers.put("rtp-payload-type".toUpperCase(), fields[i]);
                        break;
                    } else if (Integer.parseInt(fields[i]) == 3) {
                        headers.put("rtp-payload-type".toUpperCase(), fields[i]);
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        // The A value holds every a= line joined together, so annexb=no in any of them turns it
        // off, whatever its case.
        if (findHeader("a").toLowerCase().contains("annexb=no")) {
            annexB = false;
        } else {
            // No annexb=no attribute means annexb is on
            annexB = true;
        }

    }

    private void parseVia() {
        String viaStr = findHeader("Via");
        String[] viaStrList = viaStr.split(";");

        for (int l=1; l<viaStrList.length; l++) {
            if (viaStrList[l].contains("branch=")) {
                headers.put("branch".toUpperCase(), viaStrList[l].substring(viaStrList[l].indexOf("=") + 1));
                break;
            }
        }

        String[] temp = viaStrList[0].split(" ");                 //SIP/2.0/UDP 10.106.162.62:55748;rport=55748
        try {
            // A Via with no port makes vias[1] throw, so VIA-PORT and the parameter keys below are
            // not stored.
            String[] vias = temp[temp.length-1].split(":");
            headers.put("via-ip".toUpperCase(), vias[0]);
            headers.put("via-port".toUpperCase(), vias[1]);

            for (int l=1; l<viaStrList.length; l++) {
                String[] ext = viaStrList[l].split("=");
                if (ext.length == 2) headers.put(ext[0].toUpperCase(), ext[1]);
                else if (ext.length == 1) headers.put(ext[0].toUpperCase(), ext[0]);
            }
        } catch (Exception e) { }
    }

    private void parseFrom() {
        String inStr = findHeader("From");
        
        String[] fromTags = inStr.split("<|:|@|>|;|=");
        
        try {
            if (fromTags.length > 4 && fromTags[4].length() > 0) {
                headers.put("from-user".toUpperCase(), fromTags[2]);
                headers.put("from-ip".toUpperCase(), fromTags[3] + ":" + fromTags[4]);
                // With no tag this throws after user and IP are stored, so only FROM-TAG is
                // missing.
                headers.put("from-tag".toUpperCase(), fromTags[7]);
            } else {
                headers.put("from-user".toUpperCase(), fromTags[2]);
                headers.put("from-ip".toUpperCase(), fromTags[3]);
                headers.put("from-tag".toUpperCase(), fromTags[6]);
            }
        } catch (Exception e) {
        }
    }

    private void parseTo() {
        String inStr = findHeader("To");
        
        String[] toTags = inStr.split("<|:|@|>|;|=");
        
        try {
            headers.put("to-user".toUpperCase(), toTags[2]);
            if (toTags.length > 4 && toTags[4].length() > 0) {
                headers.put("to-ip".toUpperCase(), toTags[3] + ":" + toTags[4]);

                // The length check skips the tag: "<sip:bob@host:5060>" splits into only five
                // parts because trailing empty strings are dropped.
                if (toTags.length > 6) {
                    headers.put("to-tag".toUpperCase(), toTags[7]);
                }
            } else {
                headers.put("to-ip".toUpperCase(), toTags[3]);

                if (toTags.length > 6) {
                    headers.put("to-tag".toUpperCase(), toTags[6]);
                }
            }
        } catch (Exception e) {
        }
    }

    private void parseCSeq() {
        String inStr = findHeader("CSeq");
        
        String[] cSeqNum = inStr.split(" ");
        try {
            // "314159 INVITE" gives number 314159 and method INVITE; a one-word value stores only
            // the number.
            headers.put("cseq-number".toUpperCase(), cSeqNum[0]);
            headers.put("cseq-method".toUpperCase(), cSeqNum[1]);
        } catch (Exception e) {
        }
    }

    public String getHeader(String s) {
        String value = headers.get(s.toUpperCase());
        return value == null ? "" : value;
    }

    /**
     * Yields Call-ID:from-tag:to-tag, or ends in a bare colon when the To tag is excluded, so both
     * forms keep the same prefix.
     */
    public String getDialogId(boolean includeToTag) {
        return findHeader("Call-ID") + ":" + findHeader("from-tag") + ":"
                + (includeToTag ? findHeader("to-tag") : "");
    }

    public void setStatusCode(int code) { statusCode = code; }

    public boolean getSip() { return sip; }

    public boolean isSdpContent() {
        String contentType = findHeader("Content-Type");
        if (contentType.length() == 0) return false;
        try {
            // Compares everything after the first slash, so "application/sdp" matches but
            // "application/sdp;charset=utf-8" does not. With no slash, the whole value is
            // compared.
            if (contentType.substring(contentType.indexOf ('/') + 1, contentType.length()).equals("sdp")) {
                return true;
            }
        } catch (Exception e) { }
        return false;
    }

    public boolean isTextContent() {
        String contentType = findHeader("Content-Type");
        if (contentType.length() == 0) return false;
        try {
            // A case-sensitive substring test, so parameters after text/plain are allowed.
            if (contentType.contains("text/plain")) {
                return true;
            }
        } catch (Exception e) { }
        return false;
    }

    public boolean getAnnexB() { return annexB; }

    public boolean getValid() { return valid; }

    public int getStatusCode() { return statusCode; }

    /**
     * Two messages share a key only if Call-ID, CSeq method, CSeq number and Via branch all match;
     * a missing part adds an empty string.
     */
    public String getTransactionKey() {
        return findHeader("Call-ID") + ":" + findHeader("cseq-method") + ":" +
                findHeader("cseq-number") + ":" + findHeader("branch");
    }

    private static class ContactAddress {
        String user = "";
        String host = "";
        String port = "";
        String address = "";

        public static boolean isSipUri(String uri_String){
            return (uri_String.matches("sip:(.*)@(.*)")
                    ||uri_String.matches("sip:(.*)")
                    ) ;
        }

        public void parse(String uri_String){
            uri_String.replace("<","");
            uri_String.replace(">","");
            String[] userHostAndPort = uri_String.split("@");
            if(userHostAndPort.length == 1){
                String[] UserTest = uri_String.split("<|:|>");
                user = "";

                if(UserTest.length <3){
                    host = UserTest[1];
                    port = "";

                    address = host;
                }else{
                    host = UserTest[1];
                    port = UserTest[2];

                    address = host+":"+port;
                }
            }else if(userHostAndPort.length == 2){
                String[] UserTest = uri_String.split("<|:|@|>");
                user = UserTest[1];
                host = UserTest[2];

                if(UserTest.length <4){
                    port = "";
                    address = host;
                }else{
                    address = UserTest[3];
                    address = host+":"+address;
                }

            }else {
                return;
            }
        }

    }
}
