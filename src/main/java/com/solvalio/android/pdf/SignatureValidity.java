package com.solvalio.android.pdf;

import com.solvalio.android.i18n.Localizer;

/**
 * Result of checking one signature. The validity flags start true, while tested and trustedChain
 * start false, so a fresh object is neither isAllValid nor isNotValid.
 */
public class SignatureValidity {
	
	private String exceptionMessage;
	private boolean tested = false;
	
	private boolean validSignatureObject = true; 
	private boolean validSignatureHash = true;
	private boolean validRevocationList = true; 
	private boolean validExpiration = true; 
	private boolean validTimestamp = true;
	
	private Throwable exception;
	private boolean trustedChain = false;
	private boolean validCertificateChain = true;
	private boolean contentAppended = false;
	
	public Throwable getException() {
		return exception;
	}
	

	/**
	 * Get a verbose explanation of the results of the verification of the signature, if an exception occurs
	 * @return
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getValidityText(){
		StringBuffer sb = new StringBuffer();
		
		if (isAllValid()){
			sb.append(Localizer.getString("SignatureIsValid") + ": ");
		}else {
			// The header says "not valid" only when a hard check failed. Warnings alone, or a
			// stored exception, give "unknown".
			if(!validSignatureObject || !validSignatureHash || !validRevocationList || !validCertificateChain)
				sb.append(Localizer.getString("SignatureIsNotValid") + ": ");
			else
				sb.append(Localizer.getString("SignatureValidityIsUnknown") + ": ");
		}
		
		// For an untested signature, only the header and this line are returned.
		if (!tested){
			sb.append("\n- " + Localizer.getString("SignatureNotTested"));
			return sb.toString();
		}
		
		if (!validSignatureObject){
			sb.append("\n- " + Localizer.getString("SignatureObjectIsInvalid"));
		}else{
			if (validSignatureHash){
				//contentAppended is set when the signature is still valid but content was added after signing
				if (contentAppended){
					sb.append("\n- " + Localizer.getString("OriginalContentNotModifiedButContentAdded"));
				} else {
					sb.append("\n- " + Localizer.getString("DocumentNotModified"));
				}
			}else{
				sb.append("\n- " + Localizer.getString("DocumentModified"));
			}
		}
		
		if (!validCertificateChain) {
			sb.append("\n- " + Localizer.getString("InvalidCertificatesInChain"));
		}
		
		if (!validRevocationList){
			sb.append("\n- " + Localizer.getString("OneOfCertificatesRevoked"));
		}
		
		if (!validExpiration){
			sb.append("\n- " + Localizer.getString("CertificateExpiredOrNotValid"));
		}
		
		if (!validTimestamp){
			sb.append("\n- " + Localizer.getString("SignatureTimestampNotSecure"));
		}
		
		// Reported only when the chain is valid, because an invalid chain already has its own line
		// above.
		if (validCertificateChain && !trustedChain){
			sb.append("\n- " + Localizer.getString("SignersIdentityNotVerifiable"));
		}
		
		return sb.toString();
	}

	/**
	 * Returns true if all aspects of the signature are valid
	 * @return
	 */
	public boolean isAllValid() {		
		// Stricter than isValidWithWarning: this also requires tested, a trusted chain, no
		// appended content, valid expiration and a valid timestamp.
		return exception == null && 
				tested && 
				!contentAppended && 
				validSignatureObject &&
				validCertificateChain &&
				validRevocationList && 
				validSignatureHash && 
				validExpiration && 
				validTimestamp &&
				trustedChain;
	}

	/**
	 * Return true if the document has had data appended to it after signing it.
	 * @return
	 */
	public boolean isContentAppended() {
		return contentAppended;
	}

	/**
	 * Not the negation of isAllValid; both can be false, for example for an untested or untrusted
	 * signature.
	 */
	public boolean isNotValid() {
		return exception != null ||
				(!validSignatureObject) ||
				(!validSignatureHash) ||
				(!validRevocationList) ||
				(!validCertificateChain);
	}

	public boolean isTested() {
		return tested;
	}

	/**
	 * Returns true if the chain contains a trusted certificate
	 * @return
	 */
	public boolean isTrustedChain() {
		return trustedChain;
	}
	
	public boolean isValidCertificateChain() {
		return validCertificateChain;
	}

	public boolean isValidExpiration() {
		return validExpiration;
	}

	public boolean isValidRevocationList() {
		return validRevocationList;
	}

	/**
	 * Return true if the hash of the signature matches the content.
	 * @return
	 */
	public boolean isValidSignatureHash() {
		return validSignatureHash;
	}

	public boolean isValidSignatureObject() {
		return validSignatureObject;
	}

	public boolean isValidTimestamp() {
		return validTimestamp;
	}
	
	/**
	 * Returns true if the signature is valid apart from trust, expiration and timestamp warnings.
	 * @return
	 */
	public boolean isValidWithWarning(){
		// Doesn't check tested, so an object with default flags returns true.
		return exception == null && 
				validSignatureObject &&
				validSignatureHash && 
				validRevocationList &&
				validCertificateChain;
	}

	public void setContentAppended(boolean b) {
		contentAppended = b;
	}
	
	public void setException(Throwable e, String exceptionMessage) {
		exception = e;
		this.exceptionMessage = exceptionMessage;
	}

	public void setTested(boolean b) {
		tested = b;		
	}

	public void setTrustedChain(boolean status) {
		trustedChain = status;	
	}

	public void setValidCertificateChain(boolean status) {
		validCertificateChain = status;
	}

	public void setValidExpiration(boolean b){
		validExpiration = b;
	}

	public void setValidRevocationList(boolean b){
		validRevocationList = b;
	}

	public void setValidSignatureHash(boolean b){
		validSignatureHash = b;
	}

	public void setValidSignatureObject(boolean b){
		validSignatureObject = b;
	}

	public void setValidTimestamp(boolean b){
		validTimestamp = b;
	}
}
