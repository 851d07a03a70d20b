/*
 * Computes an MD5 digest response for a SIP request and returns it as a complete header line, or
 * an empty string if MD5 is unavailable. HA1 hashes user, realm and password, and HA2 hashes the
 * upper-cased method and URI. The response hashes HA1, the nonce and HA2, adding a fixed nonce
 * count, client nonce and the qop value when qop contains "auth". The auth type chooses the header
 * name, and opaque is included only when it is not blank.
 */
package com.welrarel.sip;

import com.welrarel.network.SipUtils;
import com.welrarel.network.TunnelUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * Builds the digest "Authorization" or "Proxy-Authorization" header for a SIP request.
 */
public class SipState {
    /**
     * The WWW value gives "Authorization"; any other value, null included, gives
     * "Proxy-Authorization".
     */
    enum MediaDescriptor {
        AUTH_TYPE_PROXY_AUTHENTICATION,
        AUTH_TYPE_WWW_AUTHENTICATE
    }

    /**
     * method must not be null because it is upper-cased; other null arguments are joined into the
     * strings as "null".
     */
    public static String buildAuthorization(MediaDescriptor authType,
                                          String method,
                                          String authRealm,
                                          String authUser,
                                          String authPass,
                                          String authUri,
                                          String authNonce,
                                          String authQop,
                                          String authOpaque) {
        MessageDigest md5;
        String ha1 = "";
        String ha2;
        String data = "";
        String authDigest;

        try {
            // digest() resets the MessageDigest, so one instance hashes HA1, HA2 and the response
            // in turn without mixing their input.
            md5 = MessageDigest.getInstance("MD5");
            data = authUser + ":" + authRealm + ":" + authPass;
            md5.update(data.getBytes(StandardCharsets.UTF_8));
            ha1 = TunnelUtils.toHex(md5.digest());
            // Upper-casing makes "invite" and "INVITE" give the same HA2.
            data = method.toUpperCase() + ":" + authUri;
            md5.update(data.getBytes(StandardCharsets.UTF_8));
            ha2 = TunnelUtils.toHex(md5.digest());

            // This branch runs when authQop is non-null and contains "auth" anywhere, so
            // "auth-int" also takes it.
            if (!((authQop == null) || (!authQop.contains("auth")))) {
                // The "Quality of Protection" is set to "auth"
                data = ha1 + ":" + authNonce + ":" + "00000001" + ":" + "klzjxoielk" + ":" + authQop + ":" + ha2;
                md5.update(data.getBytes(StandardCharsets.UTF_8));
                authDigest = TunnelUtils.toHex(md5.digest());
                return ((authType == MediaDescriptor.AUTH_TYPE_WWW_AUTHENTICATE) ? "Authorization: " : "Proxy-Authorization: ") +
                        "DIGEST" + " " +
                        "username=\"" + authUser + "\"" + ", " +
                        "realm=\"" + authRealm + "\"" + ", " +
                        "uri=\"" + authUri + "\"" + ", " +
                        "nonce=\"" + authNonce + "\"" + ", " +
                        "nc=" + "00000001" + ", " +
                        "algorithm=MD5" + ", " +
                        "qop=" + authQop + ", " +
                        (SipUtils.isBlank(authOpaque) ? "" : "opaque=\"" + authOpaque + "\", ") +
                        "cnonce=\"" + "klzjxoielk" + "\"" + ", " +
                        "response=\"" + authDigest + "\"";
            } else {
                // The "Quality of Protection" is not set to "auth"
                data = ha1 + ":" + authNonce + ":" + ha2;
                // Without qop, the response is MD5 of HA1, nonce and HA2 joined by colons.
                md5.update(data.getBytes(StandardCharsets.UTF_8));
                authDigest = TunnelUtils.toHex(md5.digest());
                return ((authType == MediaDescriptor.AUTH_TYPE_WWW_AUTHENTICATE) ? "Authorization: " : "Proxy-Authorization: ") +
                        "DIGEST" + " " +
                        "username=\"" + authUser + "\"" + ", " +
                        "realm=\"" + authRealm + "\"" + ", " +
                        "uri=\"" + authUri + "\"" + ", " +
                        "nonce=\"" + authNonce + "\"" + ", " +
                        "algorithm=MD5" + ", " +
                       (SipUtils.isBlank(authOpaque) ? "" : "opaque=\"" + authOpaque + "\", ") +
                        "response=\"" + authDigest + "\"";
            }
        } catch (NoSuchAlgorithmException e) {
            // Should never happen
        }
        // Reached only when MD5 is unavailable.
        return "";
    }
}
