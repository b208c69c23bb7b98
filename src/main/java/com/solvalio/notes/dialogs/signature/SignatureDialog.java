/*
 * Builds a small vertical form in code, with no layout resource: three single-line text fields
 * above an OK button. The dialog never reads or checks what is typed. Callers get the three fields
 * through the getters and read their text themselves, typically once the dialog has been
 * dismissed.
 */
package com.solvalio.notes.dialogs.signature;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Asks for the key store file, its password and the alias of the key to sign with; OK closes it.
 */
public class SignatureDialog extends Dialog {
	/**
	 * Each field is built once in the constructor and handed out as a view, so callers read the
	 * live text at the moment they ask.
	 */
	private final EditText etPath, etPassword, etAlias;

	public SignatureDialog(Context context) {
		super(context);
		setTitle("Sign"); //$NON-NLS-1$
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		etPath = field(layout, "Key store (PKCS#12) file"); //$NON-NLS-1$
		etPassword = field(layout, "Password"); //$NON-NLS-1$
		// The password is masked as it is typed; the path and alias fields stay plain text.
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etAlias = field(layout, "Alias"); //$NON-NLS-1$
		Button ok = new Button(context);
		ok.setText(android.R.string.ok);
		// OK does nothing but dismiss; the entries stay in the fields for the getters.
		ok.setOnClickListener(v -> dismiss());
		layout.addView(ok);
		setContentView(layout);
	}

	/**
	 * Appends each field to the end of the layout, so the order of calls in the constructor is the
	 * order on screen.
	 */
	private static EditText field(LinearLayout layout, String hint) {
		EditText field = new EditText(layout.getContext());
		field.setHint(hint);
		field.setSingleLine();
		layout.addView(field);
		return field;
	}

	public EditText getEtPath() {
		return etPath;
	}

	public EditText getEtPassword() {
		return etPassword;
	}

	public EditText getEtAlias() {
		return etAlias;
	}
}
