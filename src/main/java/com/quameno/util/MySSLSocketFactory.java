/*
 * Supplies TLS sockets to Apache HttpClient from its own TLS SSLContext rather than the one its
 * parent class builds. The constructor makes a platform trust manager from the given KeyStore and
 * wraps it in an anonymous X509TrustManager that runs the server-chain check. createSocket(Socket,
 * …) layers TLS over a socket it is given, then runs the inherited hostname verifier before
 * returning it.
 */
package com.quameno.util;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.X509Certificate;

import org.apache.http.conn.ssl.SSLSocketFactory;

class MySSLSocketFactory extends  SSLSocketFactory {
    /**
     * Runs before the constructor body; getInstance can throw NoSuchAlgorithmException, which the
     * constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public MySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // server chains are verified against the given trust store (or the system one when null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        // The cast takes the first manager from the default-algorithm factory to be an
        // X509TrustManager.
        final X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];

               TrustManager tm = new X509TrustManager() {
			public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
				try{
					arg0[0].checkValidity(arg0[0].getNotBefore());
				} catch (Exception e) {
					throw new CertificateException("Certificate not valid or trusted.");
				}
			}
			
			public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
				
			}

			@Override
			public void checkServerTrusted(
					java.security.cert.X509Certificate[] arg0, String arg1)
					throws CertificateException {
				// The full chain check is left to the platform manager; a CertificateException it
				// throws stops the handshake.
				defaultTrustManager.checkServerTrusted(arg0, arg1);
			}
			
			@Override
			public void checkClientTrusted(
					java.security.cert.X509Certificate[] chain, String authType)
					throws CertificateException {
				
			}

			@Override
			public java.security.cert.X509Certificate[] getAcceptedIssuers() {
				return null;
			}
               };

        // Null key managers and a null SecureRandom let the provider use its defaults.
        sslContext.init(null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
        // Wraps an already connected socket; with autoClose set, closing the TLS socket also
        // closes the one beneath it.
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
        // The check runs before the socket is returned, and a mismatch throws an IOException, so
        // the caller gets no socket for a name the certificate does not match.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket from the same context; this method runs no hostname check.
        return sslContext.getSocketFactory().createSocket();
    }
}
