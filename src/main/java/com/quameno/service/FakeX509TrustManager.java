/*
 * Installs process-wide HttpsURLConnection defaults built around a trust manager. That trust
 * manager checks the server leaf certificate's validity period, then hands every decision to the
 * platform's default X509 trust manager. apply() and allowAllSSL() each build an SSL context from
 * an instance of this class and replace the default socket factory and hostname verifier. Only
 * allowAllSSL() saves the previous defaults, so reset() can put them back. The platform trust
 * manager is loaded lazily into a static shared by all instances.
 */
package com.quameno.service;

import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class FakeX509TrustManager implements X509TrustManager {

	// Created trust managers
	private static TrustManager[] sTrustManagers;
	
	// Accepted issuers
	private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[] {};
	
	// Platform host name verifier
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	// Platform trust manager
	private static X509TrustManager sDefaultTrustManager;
	
	// For reset default config
	private static HostnameVerifier sHostnameverifierReset = null;
	/**
	 * Both backups are written only while null, so repeated allowAllSSL() calls keep the first
	 * saved defaults; apply() writes neither.
	 */
	private static SSLSocketFactory sSslsocketfactoryReset = null;
	
	/**
	 * Apply this configuration to this app
	 */
	public static void apply() {
		TrustManager trm[] = new TrustManager[1];
		trm[0] = new FakeX509TrustManager();
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, trm, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String urlHostName, SSLSession session) {
					return DEFAULT_HOSTNAME_VERIFIER.verify(urlHostName, session);
				}
			});
		} catch (Exception e) {
			// Any failure is only logged; no exception reaches the caller.
			Log.e("CertHostTruster", "Unable to initialize the Trust Manager for the SSL certificates and HTTPS hosts.", e);
		}
	}
	
	/**
	 * Synchronized so concurrent handshakes fill the cache once. The factory is initialized with a
	 * null KeyStore, which selects the platform's default trust store, and the first
	 * X509TrustManager it yields is kept. A load failure, or no X509 manager, surfaces as
	 * CertificateException with nothing cached, so the next call retries.
	 */
	private static synchronized X509TrustManager defaultTrustManager() throws CertificateException {
		if (sDefaultTrustManager == null) {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager tm : tmf.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						sDefaultTrustManager = (X509TrustManager) tm;
						break;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException("Unable to load the default trust manager.", e);
			}
			if (sDefaultTrustManager == null) {
				throw new CertificateException("No default trust manager available.");
			}
		}
		return sDefaultTrustManager;
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager().checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			// Only the first certificate's dates are checked here. A null or empty chain also
			// throws inside this try and is reported as the same CertificateException, without the
			// original cause.
			chain[0].checkValidity();
	    } catch (Exception e) {
	        throw new CertificateException("Certificate not valid or trusted.");
	    }
		defaultTrustManager().checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		try {
			return defaultTrustManager().getAcceptedIssuers();
		} catch (CertificateException e) {
			// Falls back to the empty array when the platform trust manager cannot be loaded,
			// since this method cannot throw CertificateException.
			return ACCEPTED_ISSUERS;
		}
	}
	
	public boolean isClientTrusted(X509Certificate[] cert) {
		return true;
	}
	
	public boolean isServerTrusted(X509Certificate[] cert) {
		return true;
	}
	
	/**
	 * Apply the default SSL validation to your application
	 */
	public static void allowAllSSL() {
		// Backup host verify
		if (sHostnameverifierReset == null) {
			sHostnameverifierReset = HttpsURLConnection.getDefaultHostnameVerifier();
		}
		
		// Set a verifier
		HostnameVerifier verifivateHostNameVerifier = new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession session) {
				return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		};
		
	     HttpsURLConnection.setDefaultHostnameVerifier(verifivateHostNameVerifier);

	     // Create trust managers
	     if (sTrustManagers == null) {
	    	 sTrustManagers = new TrustManager[]{new FakeX509TrustManager()};
	     }

	     // Create ssl context
	     SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, sTrustManagers, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		// Backup factory
		if (sSslsocketfactoryReset == null) {
			// Saved after the new context is built but before it is installed, so the backup holds
			// the factory in use before the first call.
			sSslsocketfactoryReset = HttpsURLConnection.getDefaultSSLSocketFactory();
		}		
		
		// Set this ssl context
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}
	
	/**
	 * Reset default settings
	 */
	public static void reset() {
		// Each setting is restored only if allowAllSSL() saved it; after apply() alone this
		// changes nothing.
		if (sHostnameverifierReset != null) {
			HttpsURLConnection.setDefaultHostnameVerifier(sHostnameverifierReset);
		}
		if (sSslsocketfactoryReset != null) {
			HttpsURLConnection.setDefaultSSLSocketFactory(sSslsocketfactoryReset);
		}		
	}
}
