/*
 * Holds the location, reason and contact info of a signature as plain mutable strings, keyed by a
 * tag given at construction.
 */
package com.solvalio.android.pdf;

/**
 * Container for a PDF Signature info dictionary.
 */
public class SignatureInfo {
	private String location;
	private String reason;
	private String contactInfo;
	private String tag;
	
	/**
	 * Only the tag is set here; the other fields stay null until set.
	 */
	public SignatureInfo(String tag){
		this.tag = tag;
	}

	public String getContactInfo() {
		return contactInfo;
	}

	public String getLocation() {
		return location;
	}

	public String getReason() {
		return reason;
	}

	public String getTag() {
		return tag;
	}

	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	
}
