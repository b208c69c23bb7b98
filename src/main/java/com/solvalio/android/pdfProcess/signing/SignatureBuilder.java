package com.solvalio.android.pdfProcess.signing;

import android.graphics.RectF;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.SignatureAppearance;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.digest.RectConverter;
import com.solvalio.android.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.IntegerNumber;
import com.solvalio.android.pdf.objects.LongNumber;
import com.solvalio.android.pdf.objects.NameObject;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.xref.DocumentInfoImpl;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

/**
 * The signature dictionary of a signing (adbe.pkcs7.detached): its ByteRange and Contents are
 * filled once the document is written, with a CMS signature over the bytes around Contents.
 */
public class SignatureBuilder extends Dictionary {
	private static final int CONTENTS_SIZE = 8192;
	private static final long PLACEHOLDER = 9999999999L;

	private final SigningInformation info;

	public SignatureBuilder(SigningInformation info) {
		this.info = info;
		set("Type", new NameObject("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		set("Filter", new NameObject("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		set("SubFilter", new NameObject("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$
		ArrayObject range = new ArrayObject();
		range.add(new IntegerNumber(0));
		for (int i = 0; i < 3; i++)
			range.add(new LongNumber(PLACEHOLDER));
		set("ByteRange", range); //$NON-NLS-1$
		set("Contents", new StringObject(new byte[CONTENTS_SIZE], 1)); //$NON-NLS-1$
		set("M", new StringObject(DocumentInfoImpl.formatDate(new Date()))); //$NON-NLS-1$
		set("Name", new StringObject(signerName())); //$NON-NLS-1$
		if (info.getReason() != null)
			set("Reason", new StringObject(info.getReason())); //$NON-NLS-1$
		if (info.getLocation() != null)
			set("Location", new StringObject(info.getLocation())); //$NON-NLS-1$
		if (info.getContactInformation() != null)
			set("ContactInfo", new StringObject(info.getContactInformation())); //$NON-NLS-1$
	}

	/**
	 * The common name of the signer's certificate.
	 */
	private String signerName() {
		String dn = ((X509Certificate) info.getSignerCertificate()).getSubjectX500Principal().getName();
		for (String part : dn.split(",")) //$NON-NLS-1$
			if (part.trim().startsWith("CN=")) //$NON-NLS-1$
				return part.trim().substring(3);
		return dn;
	}

	/**
	 * The appearance of the signature in the field's widget: the signer, the date, the reason and
	 * location, or null without an appearance.
	 */
	public Dictionary b(PDFDocument document, SignatureFieldImpl field, SignatureAppearance appearance, Object unused) throws PDFException {
		if (appearance == null)
			return null;
		RectF rect = RectConverter.toRect((ArrayObject) field.getWidgets().get(0).getDictionary().get("Rect")); //$NON-NLS-1$
		String[] lines = { appearance.getDisplayName() != null ? appearance.getDisplayName() : "Digitally signed by " + signerName(), //$NON-NLS-1$
				((StringObject) get("M")).getStringValue(), info.getReason(), info.getLocation() }; //$NON-NLS-1$
		float size = Math.max(4, Math.min(10, rect.height() / 5));
		StringBuilder content = new StringBuilder("BT /F0 ").append(size).append(" Tf 0 g "); //$NON-NLS-1$ //$NON-NLS-2$
		float y = rect.height() - size - 2;
		for (String line : lines) {
			if (line == null)
				continue;
			content.append("1 0 0 1 2 ").append(y).append(" Tm ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(new StringObject(FontEncoding.forName("WinAnsiEncoding").encode(line, false), 0)).append(" Tj "); //$NON-NLS-1$ //$NON-NLS-2$
			y -= size * 1.2f;
		}
		StreamObject form = new StreamObject(new Dictionary());
		form.set("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.set("Subtype", new NameObject("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		form.set("BBox", RectConverter.toArray(0, 0, rect.width(), rect.height())); //$NON-NLS-1$
		Dictionary font = new Dictionary(), fonts = new Dictionary(), resources = new Dictionary();
		font.set("Type", new NameObject("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("Subtype", new NameObject("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("BaseFont", new NameObject("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("Encoding", new NameObject("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		fonts.set("F0", font); //$NON-NLS-1$
		resources.set("Font", fonts); //$NON-NLS-1$
		form.set("Resources", resources); //$NON-NLS-1$
		form.setStreamData(content.append("ET\n").toString().getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern) {
		outer: for (int i = data.length - pattern.length; i >= 0; i--) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Signs a written file that holds this dictionary: fills ByteRange with the bytes before and
	 * after the Contents string, and Contents with the CMS signature of those bytes.
	 */
	public void sign(byte[] file) throws PDFException {
		byte[] range = ("/ByteRange [0 " + PLACEHOLDER + " " + PLACEHOLDER + " " + PLACEHOLDER + "]").getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		byte[] contents = new StringObject(new byte[CONTENTS_SIZE], 1).toString().getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(file, range), start = indexOf(file, contents), end = start + contents.length;
		if (at < 0 || start < 0)
			throw new PDFException("The signature dictionary is not in the written file."); //$NON-NLS-1$
		String filled = "/ByteRange [0 " + start + " " + end + " " + (file.length - end) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		byte[] text = Arrays.copyOf(filled.getBytes(StandardCharsets.ISO_8859_1), range.length);
		Arrays.fill(text, filled.length(), range.length - 1, (byte) ' ');
		text[range.length - 1] = ']';
		text[filled.length() - 1] = ' ';
		System.arraycopy(text, 0, file, at, text.length);
		try {
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			signed.write(file, 0, start);
			signed.write(file, end, file.length - end);
			X509Certificate certificate = (X509Certificate) info.getSignerCertificate();
			String algorithm = info.getPrivateKey().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + info.getPrivateKey().getAlgorithm(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(info.getPrivateKey()), certificate));
			generator.addCertificates(new JcaCertStore(Arrays.asList(info.getCertificateChain())));
			byte[] cms = generator.generate(new CMSProcessableByteArray(signed.toByteArray()), false).getEncoded();
			if (cms.length > CONTENTS_SIZE)
				throw new PDFException("The signature does not fit its place."); //$NON-NLS-1$
			byte[] hex = new StringObject(Arrays.copyOf(cms, CONTENTS_SIZE), 1).toString().getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(hex, 0, file, start, hex.length);
		} catch (PDFException e) {
			throw e;
		} catch (Exception e) {
			throw new PDFException("Signing failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
