package com.solvalio.notes.views.annotcomps.editors;

import android.app.Activity;
import android.content.DialogInterface;

import com.solvalio.android.c.KeyStoreLoader;
import com.solvalio.android.pdf.SigningInformation;
import com.solvalio.android.pdf.annotations.impl.Annotation2;
import com.solvalio.android.pdf.annotations.impl.WidgetAnnotation;
import com.solvalio.android.pdf.form.SignatureField;
import com.solvalio.notes.viewer.NotesViewer;
import com.solvalio.notes.dialogs.signature.SignatureDialog;
import com.solvalio.viewer.utils.StringUtils;
import com.solvalio.viewer.views.PDFPageView;

import java.io.File;
import java.security.KeyStore;

public class SignatureAnnotComponent extends EditorAnnotComponent{

	public SignatureAnnotComponent(Annotation2 annot, PDFPageView pageView) {
		super(annot, pageView);
	}

	private void signDocument(String keyStorePath, String password, String alias) {
		try {
			// The one password opens both the keystore file and the key entry for the alias.
			KeyStore keystore = KeyStoreLoader.load(new File(keyStorePath), new String(password));
			SigningInformation sigInfo = new SigningInformation(keystore, alias, password);
			((NotesViewer) m_PageView.getViewer()).signAndSaveAs(((SignatureField)((WidgetAnnotation) m_Annot).getField()), sigInfo);
		} catch (Exception e) {
			// Any failure is passed to StringUtils.showError with the host; getContext() must be an Activity or this
			// cast throws.
			StringUtils.showError((Activity) getContext(), e);
		}
	}

	@Override
	protected void showEditor() {
		try {
			final SignatureDialog dialog = new SignatureDialog(getContext());
			
			// Signing runs when OK dismisses the dialog and reads whatever the three fields hold
			// at that moment. Backing out cancels it, which dismisses it too, without signing.
			final boolean[] canceled = { false };
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					canceled[0] = true;
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialogInterface) {
					if (canceled[0])
						return;
					String path = dialog.getEtPath().getText().toString();
					String password = dialog.getEtPassword().getText().toString();
					String alias = dialog.getEtAlias().getText().toString();

					signDocument(path, password, alias);
				}
			});
			dialog.show();
		} catch (Exception e) {
			StringUtils.showError((Activity) getContext(), e);
		}
	}

}
