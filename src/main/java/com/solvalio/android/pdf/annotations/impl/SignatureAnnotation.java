/*
 * Checks the signature of a signature field's widget and keeps the result in a SignatureValidity.
 * verify reads the field's V dictionary, collects the document bytes named by ByteRange, and hands
 * them with the Contents CMS structure to Bouncy Castle. It then records the digest result,
 * content after the signed range, the certificate's dates, and a walk up the issuer chain through
 * the CMS certificates and the trusted ones from SignatureSettings. getValidity returns whatever
 * the last verify left.
 */
package com.solvalio.android.pdf.annotations.impl;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureSettings;
import com.solvalio.android.pdf.SignatureValidity;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdf.store.PDFContentWrapper;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The widget of a signature field, which verifies the field's signature.
 */
public class SignatureAnnotation extends WidgetAnnotation {
	/**
	 * Stays null until verify runs on a field that has a V dictionary and content.
	 */
	private SignatureValidity validity;

	public SignatureAnnotation(Dictionary dict, FormField field) {
		super(dict, field);
	}

	/**
	 * The result of the last verification, or null.
	 */
	public SignatureValidity getValidity() {
		return validity;
	}

	/**
	 * Verifies the signature against the document's raw content: the digest of the bytes its
	 * ByteRange covers, whether content was added after them, the certificate's dates and
	 * whether it or its issuer is trusted.
	 */
	public void verify() throws IOException, PDFException {
		SignatureFieldImpl field = (SignatureFieldImpl) getField();
		PDFObject value = field.getDictionary().get("V"); //$NON-NLS-1$
		PDFContentWrapper content = field.getForm().getContent();
		// Returns early when there is nothing to check, leaving the previous result in place.
		if (!(value instanceof Dictionary) || content == null)
			return;
		validity = new SignatureValidity();
		validity.setTested(true);
		// A digest that does not match makes verify throw, so the hash counts as bad until it passes.
		validity.setValidSignatureHash(false);
		try {
			Dictionary sig = (Dictionary) value;
			// ByteRange holds the first offset and length, then the second offset and length,
			// which together cover the file without the Contents string.
			float[] range = floats(sig.get("ByteRange")); //$NON-NLS-1$
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			signed.write(content.read((long) range[0], (int) range[1]));
			signed.write(content.read((long) range[2], (int) range[3]));
			// Contents is padded with zeros after the CMS structure.
			ContentInfo info = ContentInfo.getInstance(new ASN1InputStream(((StringObject) sig.get("Contents")).getBytes()).readObject()); //$NON-NLS-1$
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signed.toByteArray()), info);
			// Only the first signer and its first matching certificate are checked.
			SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
			X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
			// Set once the CMS structure, signer and certificate have been parsed; an earlier
			// exception leaves it unset.
			validity.setValidSignatureObject(true);
			validity.setValidSignatureHash(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
			// Reads everything after the end of the second range. For example, with a file length
			// of 1000 and a range ending at 990, 10 bytes are read.
			byte[] tail = content.read((long) (range[2] + range[3]), (int) Math.max(0, content.length() - range[2] - range[3]));
			// String.trim drops characters up to U+0020, so trailing whitespace and line ends
			// alone do not count as appended content.
			validity.setContentAppended(!new String(tail, java.nio.charset.StandardCharsets.ISO_8859_1).trim().isEmpty());
			try {
				certificate.checkValidity();
				validity.setValidExpiration(true);
			} catch (java.security.cert.CertificateException e) {
				validity.setValidExpiration(false);
			}
			// The chain from the signer through its issuers, among the CMS certificates and the
			// trusted ones, each link checked against the next; trusted when one of it is trusted.
			Hashtable<?, ?> trusted = SignatureSettings.getTrustedCertificates();
			List<X509Certificate> issuers = new ArrayList<X509Certificate>();
			// Passing null to getMatches collects every certificate in the CMS, which can include
			// the signer itself.
			for (Object issuer : cms.getCertificates().getMatches(null))
				issuers.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) issuer));
			for (Object issuer : trusted.values())
				issuers.add((X509Certificate) issuer);
			boolean validChain = true, trustedChain = false;
			X509Certificate link = certificate;
			// Capping the depth at the number of candidates keeps a loop of issuers from running
			// forever.
			for (int depth = 0; link != null && depth <= issuers.size(); depth++) {
				trustedChain |= trusted.containsKey(SignatureSettings.getUniqueIdentifier(link));
				X509Certificate issuer = null;
				for (X509Certificate candidate : issuers)
					if (issuer == null && candidate.getSubjectX500Principal().equals(link.getIssuerX500Principal()))
						issuer = candidate;
				try {
					// When no issuer is found, the walk stops there and the chain still counts as
					// valid.
					if (issuer != null)
						link.verify(issuer.getPublicKey());
				} catch (java.security.GeneralSecurityException e) {
					validChain = false;
					break;
				}
				// A self-issued certificate ends the walk, as does a missing issuer.
				link = issuer == null || issuer.equals(link) ? null : issuer;
			}
			validity.setValidCertificateChain(validChain);
			validity.setTrustedChain(trustedChain);
		} catch (Exception e) {
			validity.setException(e, e.getMessage());
		}
	}
}
