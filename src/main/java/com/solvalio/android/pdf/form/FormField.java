package com.solvalio.android.pdf.form;

/**
 * A field of a form.
 */
public interface FormField {
	/**
	 * Whether the field must have a value (flag 2 of Ff).
	 */
	public boolean isRequired();

	/**
	 * Whether the field has no value.
	 */
	public boolean isEmpty();
}
