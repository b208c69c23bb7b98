/*
 * Builds a read-only dialog for one signature field. It titles the dialog with the field name and
 * shows a single line stating whether the field holds a signature. OK only dismisses it.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.form.FormField;
import com.solvalio.android.pdf.form.SignatureField;

/**
 * Shows a signature field's name and whether it is signed.
 */
public class SignatureFieldDialog extends Dialog {
	public SignatureFieldDialog(Context context, SignatureField field) {
		super(context);
		setTitle(field.getFieldName());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		// The field is cast to FormField for isEmpty, which picks the wording; for a field named
		// Sig1 with no value this reads "Sig1: not signed".
		text.setText(field.getFieldName() + ": " + (((FormField) field).isEmpty() ? "not signed" : "signed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		layout.addView(text);
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(v -> dismiss());
		layout.addView(ok);
		setContentView(layout);
	}
}
