package com.solvalio.android.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Hashtable;

/**
 * Holds the information needed to sign a PDF.
 */
public class SigningInformation {
	private String location;
	private String reason;
	private String contactInformation;
	private Hashtable<String, String> customProperties;
	/**
	 * Each instance starts with its own default appearance. setSignatureAppearance replaces this
	 * reference rather than copying into it.
	 */
	private SignatureAppearance signatureAppearance = new SignatureAppearance();
	private PrivateKey privateKey;
	protected Certificate signerCertificate;
	protected Certificate[] certificateChain;

	/**
	 * Leaves the key and the certificates null for subclasses to fill in.
	 */
	protected SigningInformation() {
	}

	/**
	 * Loads a PKCS#12 file. Both password strings must be non-null. Throws PDFException if the
	 * alias is missing or isn't a key entry.
	 */
	public SigningInformation(String keyStorePath, String keyStorePassword, String signatureAlias, String signaturePassword)
			throws GeneralSecurityException, IOException, PDFException {

		KeyStore keyStore;

		FileInputStream stream = new FileInputStream(keyStorePath);
		keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(stream, keyStorePassword.toCharArray());
		stream.close();

		if (!keyStore.containsAlias(signatureAlias))
			throw new PDFException("Invalid signature alias.");
		if (!keyStore.isKeyEntry(signatureAlias))
			throw new PDFException("Signature alias is not a key entry.");

		// A wrong signature password makes getKey throw a GeneralSecurityException.
		privateKey = (PrivateKey) keyStore.getKey(signatureAlias, signaturePassword.toCharArray());

		signerCertificate = keyStore.getCertificate(signatureAlias);
		// getCertificateChain returns null if the alias has no chain, so callers must allow for a
		// null chain.
		certificateChain = keyStore.getCertificateChain(signatureAlias);
	}
	
	public SigningInformation(KeyStore keyStore, String signatureAlias, String signaturePassword) throws GeneralSecurityException, PDFException {
		if (!keyStore.containsAlias(signatureAlias))
			throw new PDFException("Invalid signature alias.");
		if (!keyStore.isKeyEntry(signatureAlias))
			throw new PDFException("Signature alias is not a key entry.");

		privateKey = (PrivateKey) keyStore.getKey(signatureAlias, signaturePassword.toCharArray());

		signerCertificate = keyStore.getCertificate(signatureAlias);
		certificateChain = keyStore.getCertificateChain(signatureAlias);
	}

	public Certificate[] getCertificateChain(){
		return certificateChain;
	}
	
	/**
	 * Get the contact information for the signer
	 * @return
	 */
	public String getContactInformation() {
		return contactInformation;
	}

	public Hashtable<String, String> getCustomProperties() {
		return customProperties;
	}

	/**
	 * Get the location where the Document was signed.
	 * @return
	 */
	public String getLocation() {
		return location;
	}

	public PrivateKey getPrivateKey(){
		return privateKey;
	}

	public String getProperty(String key) {
		// Returns null when no property has been set yet or the key is absent.
		return (this.customProperties != null ? this.customProperties.get(key) : null);
	}

	/**
	 * Get the reason for signing.
	 * Examples include:
	 * I am the author of this document
	 * I agree to the terms of this document
	 * @return
	 */
	public String getReason() {
		return reason;
	}

	/**
	 * Get the SignatureAppearance
	 * @return
	 */
	public SignatureAppearance getSignatureAppearance() {
		return signatureAppearance;
	}

	public Certificate getSignerCertificate(){
		return signerCertificate;
	}

	/**
	 * Set the contact information of the signer
	 * @param contactInformation
	 */
	public void setContactInformation(String contactInformation) {
		this.contactInformation = contactInformation;
	}

	/**
	 * The map is created on first use. Hashtable throws NullPointerException for a null key or
	 * value.
	 */
	public void setCustomProperty(String key, String value) throws PDFException {
		if (this.customProperties == null) 
			this.customProperties = new Hashtable<String, String>();
		this.customProperties.put(key, value);
	}

	/**
	 * Set the location where the PDF was signed.
	 * @param location
	 */
	public void setLocation(String location) {
		this.location = location;
	}


	/**
	 * Set the reason that you are signing this document:
	 * Examples include:
	 * I am the author of this document
	 * I agree to the terms of this document 
	 * @param reason
	 */
	public void setReason(String reason) {
		this.reason = reason;
	}

	/**
	 * Set the signature appearance for this signature
	 * @param signatureAppearance
	 */
	public void setSignatureAppearance(SignatureAppearance signatureAppearance) {
		this.signatureAppearance = signatureAppearance;
	}
}
