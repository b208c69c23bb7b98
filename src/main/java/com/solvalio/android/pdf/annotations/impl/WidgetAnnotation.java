/*
 * Builds the look of a form field's widget from the form dictionary. appearanceResources puts one
 * font into the appearance resources, under the name that the DA's Tf gives, and appearance writes
 * a content stream that selects that same name, so both rely on fontName reading the DA the same
 * way. The DA comes from FormField2.inherited on the widget dictionary first and from the form
 * second. A field that is not a FormField2 sees an empty form, so only the widget's own DA applies
 * and no DR font is found.
 */
package com.solvalio.android.pdf.annotations.impl;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.digest.Hashes;
import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.impl.FormField2;
import com.solvalio.android.pdf.objects.ArrayObject;
import com.solvalio.android.pdf.objects.Dictionary;
import com.solvalio.android.pdf.objects.PDFObject;
import com.solvalio.android.pdf.objects.StringObject;
import com.solvalio.android.pdfViewer.fonts.encoding.FontEncoding;

import java.util.Arrays;

/**
 * The widget of a form field on a page, shown with the appearance the field gives it. A text or
 * choice field with a value and no appearance is drawn with its value in its DA.
 */
public class WidgetAnnotation extends Annotation2 {
	private static final float MARGIN = 2;
	/**
	 * Bits tested against the field's Ff flags: MULTILINE for text fields, COMBO for choice
	 * fields.
	 */
	private static final int MULTILINE = 1 << 12, COMBO = 1 << 17;
	private final FormField field;

	public WidgetAnnotation(Dictionary dict, FormField field) {
		super(dict);
		this.field = field;
	}

	public FormField getField() {
		return field;
	}

	private Dictionary form() {
		// For any other FormField an empty Dictionary is returned, so DA and DR lookups on it find
		// nothing.
		return field instanceof FormField2 ? (Dictionary) ((FormField2) field).getForm().getDictionary() : new Dictionary();
	}

	/**
	 * The words of the default appearance: the field's DA, else the form's.
	 */
	private String[] da() throws PDFException {
		PDFObject da = FormField2.inherited(dict, "DA"); //$NON-NLS-1$
		if (da == null)
			da = form().get("DA"); //$NON-NLS-1$
		// Splitting on runs of whitespace after trim turns "/Helv 0 Tf 0 g" into five words; a
		// missing or non-string DA gives an empty array, which fontName and appearance treat as
		// having no Tf.
		return da instanceof StringObject ? ((StringObject) da).getStringValue().trim().split("\\s+") : new String[0]; //$NON-NLS-1$
	}

	/**
	 * The name of the font of the DA's words.
	 */
	private static String fontName(String[] da) {
		int tf = Arrays.asList(da).indexOf("Tf"); //$NON-NLS-1$
		// The font name is the word two before Tf, without its slash: in /Helv 9 Tf it is Helv.
		// With no Tf, or a word there that is not a name, Helv is used.
		return tf >= 2 && da[tf - 2].startsWith("/") ? da[tf - 2].substring(1) : "Helv"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The DA's font from the form's DR, else Helvetica.
	 */
	@Override
	protected Dictionary appearanceResources() {
		Dictionary resources = super.appearanceResources(), fonts = new Dictionary();
		try {
			Dictionary dr = (Dictionary) form().get("DR"); //$NON-NLS-1$
			Dictionary drFonts = dr == null ? null : (Dictionary) dr.get("Font"); //$NON-NLS-1$
			String name = fontName(da());
			PDFObject font = drFonts == null ? null : drFonts.getReference(name);
			// Only the DA's one font is registered; when the DR has none by that name, standard
			// Helvetica is put under it, so the Tf name written by appearance still resolves.
			fonts.set(name, font != null ? font : standardFont("Helvetica")); //$NON-NLS-1$
		} catch (PDFException e) {
			// On a failure the inherited resources are returned without a Font entry.
			return resources;
		}
		resources.set("Font", fonts); //$NON-NLS-1$
		return resources;
	}

	/**
	 * The value of a text or choice field in its DA: one line, or a line each where the field is
	 * multiline (a multiline text field or a list box). Null for a widget that has an appearance.
	 */
	@Override
	protected String appearance(float width, float height) throws PDFException {
		PDFObject type = FormField2.inherited(dict, "FT"), value = FormField2.inherited(dict, "V"); //$NON-NLS-1$ //$NON-NLS-2$
		// Null leaves the widget to its own appearance stream: it already has AP, is not a text or
		// choice field, or has no value.
		if (dict.containsKey("AP") || type == null || !(type.isName("Tx") || type.isName("Ch")) || value == null) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		StringBuilder text = new StringBuilder();
		ArrayObject values = value instanceof ArrayObject ? (ArrayObject) value : null;
		// V is either one string or an array of them (several selected choices); both go through
		// one loop that joins the strings with line breaks, and entries that are not strings are
		// skipped.
		for (int i = 0; i < (values == null ? 1 : values.size()); i++) {
			PDFObject item = values == null ? value : values.get(i);
			if (item instanceof StringObject)
				text.append(text.length() > 0 ? "\n" : "").append(((StringObject) item).getStringValue()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int flags = Hashes.toInt(FormField2.inherited(dict, "Ff")); //$NON-NLS-1$
		// A text field is multiline when its MULTILINE bit is set; a choice field is when COMBO is
		// clear, so a list box shows one line per value and a combo box only the first.
		boolean multiline = type.isName("Tx") ? (flags & MULTILINE) != 0 : (flags & COMBO) == 0; //$NON-NLS-1$
		// Lines are split on CR LF, CR or LF, so a value with line breaks becomes several lines.
		String[] da = da(), lines = text.toString().split("\r\n|\r|\n"); //$NON-NLS-1$
		int tf = Arrays.asList(da).indexOf("Tf"); //$NON-NLS-1$
		// The DA's size is the word before Tf; a size of 0 or no Tf falls back to the box height
		// less both margins, kept between 1 and 12. For a height of 20 that is min(12, 16) = 12.
		float size = tf >= 1 ? Float.parseFloat(da[tf - 1]) : 0;
		if (size <= 0)
			size = Math.max(1, Math.min(12, height - 2 * MARGIN));
		// The first baseline: a multiline field starts one size below the top margin (20 - 2 - 12
		// = 6 in the example); a single line is centred and lifted by a fifth of the size ((20 -
		// 12) / 2 + 2.4 = 6.4).
		float y = multiline ? height - MARGIN - size : (height - size) / 2 + 0.2f * size;
		// The stream clips to the box inset by one unit and replays every DA word, colour
		// included. It then sets the font again with the resolved size, which overrides any size
		// the DA gave. Leading is 1.2 times the size, 14.4 for 12.
		StringBuilder ops = new StringBuilder("/Tx BMC q 1 1 ").append(width - 2).append(' ').append(height - 2).append(" re W n BT ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(String.join(" ", da)).append(" /").append(fontName(da)).append(' ').append(size).append(" Tf ").append(size * 1.2f) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				.append(" TL ").append(MARGIN).append(' ').append(y).append(" Td"); //$NON-NLS-1$ //$NON-NLS-2$
		// Each line is encoded to WinAnsi bytes and written as a string; T* moves to the next
		// line, and a single-line field writes only the first line.
		for (int i = 0; i < (multiline ? lines.length : 1); i++)
			ops.append(i > 0 ? " T* " : " ").append(new StringObject(FontEncoding.forName("WinAnsiEncoding").encode(lines[i], false), 0)).append(" Tj"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return ops.append(" ET Q EMC\n").toString(); //$NON-NLS-1$
	}
}
