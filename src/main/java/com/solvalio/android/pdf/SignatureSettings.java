package com.solvalio.android.pdf;

import com.solvalio.android.pdf.digest.Hashes;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stores global signature settings
 */
public class SignatureSettings {
	//Primary KeyStore
	static KeyStore keyStore;
	
	static Enumeration aliases;
	//Should the system CA certificates be used?
	private static boolean caCertsEnabled = true;

	/**
	 * Created on first use and keyed by getUniqueIdentifier, so a certificate with the same
	 * subject and serial number replaces the earlier entry.
	 */
	private static Hashtable<String, X509Certificate> trustedCertificates = null;

	public static Vector<SignatureInfo> SIG_INFOS = new Vector<SignatureInfo>();

	private SignatureSettings(){
	}

	/**
	 * Add a key store to be used as the main key store
	 * @throws KeyStoreException 
	 */
	public static void addKeyStore(KeyStore newKeyStore) throws KeyStoreException{
		if (newKeyStore == null) {
			throw new IllegalArgumentException("KeyStore cannot be null");
		}

		// Replaces the previous primary key store, but certificates that earlier stores added
		// remain trusted.
		Enumeration<String> newAliases = newKeyStore.aliases();
		aliases = newAliases;
		keyStore = newKeyStore;

		//Add KeyStore certificates to trustedCertificates
		while(newAliases.hasMoreElements()){
			Certificate cert = newKeyStore.getCertificate(newAliases.nextElement());
			// Skips aliases that have no certificate and entries that are not X.509.
			if(cert == null || !(cert instanceof X509Certificate))
				continue;
			
			getTrustedCertificates().put(getUniqueIdentifier((X509Certificate)cert), cert);
		}
	}
	
	/**
	 * Add a certificate that should be trusted.
	 * @param cert
	 */
	public static void addX509Certificate(X509Certificate cert){
		getTrustedCertificates().put(getUniqueIdentifier(cert), cert);
	}

	/**
	 * Loads the accepted issuers of the default trust manager into the trusted certificates.
	 */
	private static void loadDefaultCertificates(){
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store. If the
			// algorithm or key store fails, the table is simply left without the system CAs.
			tmf.init((KeyStore)null);
			X509TrustManager x509tm = (X509TrustManager)tmf.getTrustManagers()[0];
			X509Certificate[] certs = x509tm.getAcceptedIssuers();

			for(X509Certificate cert : certs){
				trustedCertificates.put(SignatureSettings.getUniqueIdentifier(cert), cert);
			}
		} catch (NoSuchAlgorithmException e) {
		} catch (KeyStoreException e) {
		}

	}

	/**
	 * Returns a hashtable containing all trusted certificates.
	 * @return
	 */
	static public Hashtable getTrustedCertificates(){
		// When CA certificates are enabled, they are loaded first, so a certificate added later
		// with the same identifier replaces the system entry.
		if(trustedCertificates == null){
			trustedCertificates = new Hashtable<String, X509Certificate>();

			if (caCertsEnabled) {
				loadDefaultCertificates();
			}
		}

		return trustedCertificates;
	}

	//Returns a unique identifier for each certificate
	public static String getUniqueIdentifier(X509Certificate cert){
		// Hash of the subject name string followed by the serial number in decimal.
		return Hashes.hash(cert.getSubjectX500Principal() + cert.getSerialNumber().toString());
	}

	/**
	 * Reloads All the trusted certificates
	 */
	public static void reloadTrustedCertificates(){
		// Certificates added through addKeyStore or addX509Certificate are dropped here and not
		// re-added; only the system CAs come back.
		if(trustedCertificates != null)
			trustedCertificates = null;

		getTrustedCertificates();
	}

	/**
	 * Set this to false if you do not want the system CA Certificates to be used.
	 */
	public static void setCaCertsEnabled(boolean enabled){
		// Reloads only when the value actually changes.
		if(enabled != caCertsEnabled){
			caCertsEnabled = enabled;
			reloadTrustedCertificates();
		}
	}
}
