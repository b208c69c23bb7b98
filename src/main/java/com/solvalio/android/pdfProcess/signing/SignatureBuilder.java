/*
 * Builds a signature dictionary and its visible appearance, then signs the file that holds it. The
 * constructor writes fixed-width placeholders for ByteRange and Contents. Once the document is
 * written, sign finds their exact text in the bytes and overwrites ByteRange in place with real
 * offsets. It overwrites Contents with a detached CMS signature over everything outside Contents,
 * so no byte moves. buildAppearance draws the image, gesture and text lines as a form XObject
 * sized to the field's first widget. Both parts share the signer information and a single captured
 * time.
 */
package com.solvalio.android.pdfProcess.signing;

import android.graphics.Bitmap;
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
import com.solvalio.android.pdf.objects.RealNumber;
import com.solvalio.android.pdf.objects.StreamObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.android.pdfProcess.xref.DocumentInfoImpl;
import com.solvalio.android.pdfProcess.xref.ImageStream;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;
import com.solvalio.viewer.utils.StringUtils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The signature dictionary of a signing (adbe.pkcs7.detached): its ByteRange and Contents are
 * filled once the document is written, with a CMS signature over the bytes around Contents.
 */
public class SignatureBuilder extends Dictionary {
	/**
	 * Room for the CMS signature; sign fails when the encoded signature is longer, and the
	 * Contents string's written length never changes.
	 */
	private static final int CONTENTS_SIZE = 8192;
	/**
	 * Ten digits, as wide as the largest int, so the real offsets that sign writes always fit in
	 * the placeholder's space.
	 */
	private static final long PLACEHOLDER = 9999999999L;

	private final SigningInformation info;
	/**
	 * Captured once, so the M entry and the appearance's date line show the same instant.
	 */
	private final Date date = new Date();

	public SignatureBuilder(SigningInformation info) {
		this.info = info;
		set("Type", new NameObject("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		set("Filter", new NameObject("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		set("SubFilter", new NameObject("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$
		// ByteRange's first value is 0 because the first range always starts the file, and the
		// other three are placeholders. sign searches for exactly '/ByteRange [0 9999999999
		// 9999999999 9999999999]' and for the Contents placeholder's text, so both must be written
		// that way.
		ArrayObject range = new ArrayObject();
		range.add(new IntegerNumber(0));
		for (int i = 0; i < 3; i++)
			range.add(new LongNumber(PLACEHOLDER));
		set("ByteRange", range); //$NON-NLS-1$
		set("Contents", new StringObject(new byte[CONTENTS_SIZE], 1)); //$NON-NLS-1$
		set("M", new StringObject(DocumentInfoImpl.formatDate(date))); //$NON-NLS-1$
		set("Name", new StringObject(signerName())); //$NON-NLS-1$
		// Optional entries are set only when the signing information supplies them.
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
		// Takes the value of the first comma-separated part that starts with CN=, so
		// 'CN=Signer,O=Unit' gives 'Signer'; with no CN the whole name is returned.
		String dn = ((X509Certificate) info.getSignerCertificate()).getSubjectX500Principal().getName();
		for (String part : dn.split(",")) //$NON-NLS-1$
			if (part.trim().startsWith("CN=")) //$NON-NLS-1$
				return part.trim().substring(3);
		return dn;
	}

	/**
	 * A field of the signer certificate's subject, or null.
	 */
	private String subject(ASN1ObjectIdentifier type) {
		// Parses the encoded subject with Bouncy Castle and takes the first value of the first RDN
		// of that type; null when there is none, which lets the caller skip that line.
		RDN[] rdns = X500Name.getInstance(((X509Certificate) info.getSignerCertificate()).getSubjectX500Principal().getEncoded()).getRDNs(type);
		return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	private static String[] lines(String text) {
		// An empty text gives no lines instead of one empty line; split accepts CRLF, CR or LF and
		// drops trailing empty lines.
		return text.isEmpty() ? new String[0] : text.split("\r\n|\r|\n"); //$NON-NLS-1$
	}

	/**
	 * The part of a width by height field at the position, y up.
	 */
	private static RectF part(SignatureAppearance.Position position, float width, float height) {
		// Form space has y up, so TOP is the upper half. For a 200 by 60 field, LEFT is (0, 0,
		// 100, 60) and TOP is (0, 30, 200, 60); any other position takes the whole field.
		switch (position) {
		case LEFT: return new RectF(0, 0, width / 2, height);
		case RIGHT: return new RectF(width / 2, 0, width, height);
		case TOP: return new RectF(0, height / 2, width, height);
		case BOTTOM: return new RectF(0, 0, width, height / 2);
		default: return new RectF(0, 0, width, height);
		}
	}

	/**
	 * The scale that fits a width by height box into the part.
	 */
	private static float scale(RectF part, float width, float height) {
		// The smaller ratio keeps the aspect and fits both ways, and 0.001 stops a zero side
		// dividing by zero. A 400 by 100 image in a 100 by 60 part gets min(0.25, 0.6) = 0.25.
		return Math.min(part.width() / Math.max(width, 0.001f), part.height() / Math.max(height, 0.001f));
	}

	/**
	 * The operators that place a width by height box, scaled to fit, in the middle of the part.
	 */
	private static String place(RectF part, float width, float height, float x, float y) {
		float scale = scale(part, width, height);
		// Scales uniformly and translates so the box's centre, offset by x and y, lands on the
		// part's centre. For that image the part centre (50, 30) gives a translation of 50 - 0.25
		// * 200 = 0 and 30 - 0.25 * 50 = 17.5.
		return scale + " 0 0 " + scale + " " + (part.centerX() - scale * (width / 2 + x)) + " " + (part.centerY() - scale * (height / 2 + y)) + " cm "; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * The appearance of the signature in the field's widget, as the SignatureAppearance says: the
	 * image and the drawn gesture in their parts of the field, textLeft on the left, and the flagged
	 * signer, certificate fields, date and distinguished name with the reason, location and
	 * textRight beside it. Null without an appearance.
	 */
	public Dictionary buildAppearance(PDFDocument document, SignatureFieldImpl field, SignatureAppearance appearance, Object unused) throws PDFException {
		// Without an appearance the caller gets no stream.
		if (appearance == null)
			return null;
		// Only the first widget's Rect sizes the form; every coordinate below is in a 0,0 to w,h
		// space.
		RectF rect = RectConverter.toRect((ArrayObject) field.getWidgets().get(0).getDictionary().get("Rect")); //$NON-NLS-1$
		float w = rect.width(), h = rect.height();
		Dictionary resources = new Dictionary(), xobjects = new Dictionary(), states = new Dictionary();
		StringBuilder content = new StringBuilder();
		Bitmap image = appearance.getImage();
		if (image != null) {
			// The fill alpha is set in its own graphics state, applied inside q ... Q, so the
			// transparency reaches only the image.
			Dictionary alpha = new Dictionary();
			alpha.set("ca", new RealNumber(appearance.getImageTransparency())); //$NON-NLS-1$
			states.set("GS0", alpha); //$NON-NLS-1$
			// The image becomes an indirect XObject in the document's store, referred to as Im0
			// from the form's resources.
			xobjects.set("Im0", document.getObjectStore().addObject(new ImageStream(image, 72, 72, ImageParam.FLATE, 100))); //$NON-NLS-1$
			// place fits the image's pixel size into its part. The second cm then scales the unit
			// square an image is drawn in up to that pixel size.
			content.append("q /GS0 gs ").append(place(part(appearance.getImagePosition(), w, h), image.getWidth(), image.getHeight(), 0, 0)) //$NON-NLS-1$
					.append(image.getWidth()).append(" 0 0 ").append(image.getHeight()).append(" 0 0 cm /Im0 Do Q\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		PDFPath gesture = appearance.getCustomGesturePDF();
		if (gesture != null) {
			RectF bounds = gesture.getBounds();
			RectF part = part(appearance.getCustomGesturePosition(), w, h);
			// The line width comes after the cm, so 1 / scale undoes the scaling and the stroke is
			// 1 unit wide in field space. 0 G strokes in black, and S strokes the gesture's path
			// bytes, read as Latin-1 text.
			content.append("q ").append(place(part, bounds.width(), bounds.height(), bounds.left, -bounds.bottom)).append(1 / scale(part, bounds.width(), bounds.height())) //$NON-NLS-1$
					.append(" w 0 G ").append(new String(gesture.getBytes(), StandardCharsets.ISO_8859_1)).append("S Q\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A blank display name falls back to the certificate's common name.
		String name = StringUtils.isEmpty(appearance.getDisplayName()) ? signerName() : appearance.getDisplayName();
		List<String> right = new ArrayList<String>();
		// Both flags give 'Digitally signed by' and the name, the name flag alone gives just the
		// name, and the other flag alone gives 'Digitally signed'.
		if (appearance.isVisibleDigitallySigned() || appearance.isVisibleName())
			right.add(!appearance.isVisibleName() ? "Digitally signed" : appearance.isVisibleDigitallySigned() ? "Digitally signed by " + name : name); //$NON-NLS-1$ //$NON-NLS-2$
		// shown, types and labels are parallel arrays of seven walked by one index; a field is
		// listed only when it is flagged and the subject has it.
		boolean[] shown = { appearance.isVisibleCommonName(), appearance.isVisibleEmail(), appearance.isVisibleOrgUnit(), appearance.isVisibleOrgName(),
				appearance.isVisibleLocal(), appearance.isVisibleState(), appearance.isVisibleCountry() };
		ASN1ObjectIdentifier[] types = { BCStyle.CN, BCStyle.EmailAddress, BCStyle.OU, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C };
		String[] labels = { "Common name: ", "E-mail: ", "Organizational unit: ", "Organization: ", "Locality: ", "State: ", "Country: " }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		for (int i = 0; i < types.length; i++) {
			String value = shown[i] ? subject(types[i]) : null;
			if (value != null)
				right.add(labels[i] + value);
		}
		// Uses the captured date, formatted in the default time zone with its offset, so it shows
		// the same instant as M.
		if (appearance.isVisibleDate())
			right.add("Date: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z", Locale.ROOT).format(date)); //$NON-NLS-1$ //$NON-NLS-2$
		if (appearance.isVisibleMisc())
			right.add("DN: " + ((X509Certificate) info.getSignerCertificate()).getSubjectX500Principal().getName()); //$NON-NLS-1$
		if (info.getReason() != null)
			right.add("Reason: " + info.getReason()); //$NON-NLS-1$
		if (info.getLocation() != null)
			right.add("Location: " + info.getLocation()); //$NON-NLS-1$
		// textRight's lines follow the generated ones, while textLeft alone fills the left column.
		right.addAll(Arrays.asList(lines(appearance.getTextRight())));
		String[] left = lines(appearance.getTextLeft());
		// One size serves both columns: the taller column's lines, 1.2 sizes apart, fit the height
		// less 4, and the size is held between 4 and 10. A 60-high field with 6 lines gets (60 -
		// 4) / 7.2 = 7.78.
		float size = Math.max(4, Math.min(10, (h - 4) / (1.2f * Math.max(1, Math.max(left.length, right.size())))));
		content.append("BT /F0 ").append(size).append(" Tf 0 g "); //$NON-NLS-1$ //$NON-NLS-2$
		String[][] columns = { left, right.toArray(new String[0]) };
		for (int c = 0; c < 2; c++) {
			// The right column starts at mid-width, or at the left edge when there is no left
			// text; each column starts one size plus 2 below the top.
			float x = c == 0 || left.length == 0 ? 2 : w / 2 + 2, y = h - size - 2;
			for (String line : columns[c]) {
				// Tm sets each line's position absolutely, so no relative moves are needed. Text
				// is encoded in WinAnsiEncoding to match the F0 font's Encoding entry.
				content.append("1 0 0 1 ").append(x).append(' ').append(y).append(" Tm ") //$NON-NLS-1$ //$NON-NLS-2$
						.append(new StringObject(FontEncoding.forName("WinAnsiEncoding").encode(line, false), 0)).append(" Tj "); //$NON-NLS-1$ //$NON-NLS-2$
				// Steps down one line height, the same 1.2 factor used to choose the size.
				y -= size * 1.2f;
			}
		}
		StreamObject form = new StreamObject(new Dictionary());
		form.set("Type", new NameObject("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		form.set("Subtype", new NameObject("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		// The BBox is the field's size, matching the coordinates the content uses.
		form.set("BBox", RectConverter.toArray(0, 0, w, h)); //$NON-NLS-1$
		// A standard Type1 Helvetica without an embedded font file, named F0 as the content's Tf
		// expects.
		Dictionary font = new Dictionary(), fonts = new Dictionary();
		font.set("Type", new NameObject("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("Subtype", new NameObject("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("BaseFont", new NameObject("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
		font.set("Encoding", new NameObject("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
		fonts.set("F0", font); //$NON-NLS-1$
		resources.set("Font", fonts); //$NON-NLS-1$
		// XObject and ExtGState are set even when they are empty because there is no image.
		resources.set("XObject", xobjects); //$NON-NLS-1$
		resources.set("ExtGState", states); //$NON-NLS-1$
		form.set("Resources", resources); //$NON-NLS-1$
		form.setStreamData(content.append("ET\n").toString().getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$
		return form;
	}

	/**
	 * Searches from the end, so it returns the last match, or -1 when there is none.
	 */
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
		// The exact texts the constructor's placeholders are written as; both are searched for in
		// the file.
		byte[] range = ("/ByteRange [0 " + PLACEHOLDER + " " + PLACEHOLDER + " " + PLACEHOLDER + "]").getBytes(StandardCharsets.ISO_8859_1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		byte[] contents = new StringObject(new byte[CONTENTS_SIZE], 1).toString().getBytes(StandardCharsets.ISO_8859_1);
		// end is the first byte after the Contents text, and the last occurrence of each
		// placeholder is used.
		int at = indexOf(file, range), start = indexOf(file, contents), end = start + contents.length;
		if (at < 0 || start < 0)
			throw new PDFException("The signature dictionary is not in the written file."); //$NON-NLS-1$
		// For a 100000-byte file whose Contents text spans 5000 to 21386, this gives '/ByteRange
		// [0 5000 21386 78614]'.
		String filled = "/ByteRange [0 " + start + " " + end + " " + (file.length - end) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// Pads to the placeholder's 47 bytes: spaces follow, ']' moves to the last byte, and the
		// filled ']' becomes a space. The result is '/ByteRange [0 5000 21386 78614', spaces, then
		// ']', so no later byte moves.
		byte[] text = Arrays.copyOf(filled.getBytes(StandardCharsets.ISO_8859_1), range.length);
		Arrays.fill(text, filled.length(), range.length - 1, (byte) ' ');
		text[range.length - 1] = ']';
		text[filled.length() - 1] = ' ';
		// Written before hashing so the signed bytes include the final ByteRange.
		System.arraycopy(text, 0, file, at, text.length);
		try {
			ByteArrayOutputStream signed = new ByteArrayOutputStream();
			// The signed data is the two ranges joined, leaving out exactly the Contents text.
			signed.write(file, 0, start);
			signed.write(file, end, file.length - end);
			X509Certificate certificate = (X509Certificate) info.getSignerCertificate();
			// EC keys get SHA256withECDSA; otherwise the key's algorithm name is appended, so an
			// RSA key gives SHA256withRSA.
			String algorithm = info.getPrivateKey().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + info.getPrivateKey().getAlgorithm(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(info.getPrivateKey()), certificate));
			// The signer's certificate chain is embedded in the CMS.
			generator.addCertificates(new JcaCertStore(Arrays.asList(info.getCertificateChain())));
			// false leaves the content out of the CMS, giving the detached signature the SubFilter
			// names.
			byte[] cms = generator.generate(new CMSProcessableByteArray(signed.toByteArray()), false).getEncoded();
			if (cms.length > CONTENTS_SIZE)
				throw new PDFException("The signature does not fit its place."); //$NON-NLS-1$
			// Padded to CONTENTS_SIZE bytes and written in the placeholder's string form, so it
			// fills the same span.
			byte[] hex = new StringObject(Arrays.copyOf(cms, CONTENTS_SIZE), 1).toString().getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(hex, 0, file, start, hex.length);
		} catch (PDFException e) {
			throw e;
		} catch (Exception e) {
			throw new PDFException("Signing failed: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
