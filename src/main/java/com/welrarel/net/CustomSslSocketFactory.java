package com.welrarel.net;

import com.welrarel.network.TunnelUtils;
import com.welrarel.session.AppSettings;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS sockets to the operator's proxy, which shows a self-signed certificate: the server is
 * trusted only when its certificate's SHA-256 equals the pin the sign-in answer gave.
 */
public class CustomSslSocketFactory {

    public Socket createSocket(String host, int port) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new PinnedTrustManager()}, null);
            return context.getSocketFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static class PinnedTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("client certificates are not taken");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
                if (TunnelUtils.toHex(hash).equals(AppSettings.getInstance().getTlsPin())) {
                    return;
                }
            } catch (GeneralSecurityException e) {
            }
            throw new CertificateException("certificate does not match the pin");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
