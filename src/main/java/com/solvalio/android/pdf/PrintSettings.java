package com.solvalio.android.pdf;

/**
 * Flags read when printing. The field defaults here are overridden by the no-argument constructor,
 * so the two ways of building an object start from different settings.
 */
public class PrintSettings {
	public boolean m_AutoRotate = false;
	public boolean m_ShrinkToMargins = false;
	public boolean m_ExpandToMargins = false;
	public boolean m_CenterInPage = false;
	public boolean m_PrintAnnotations = true;
	public boolean m_ForceUserPageFormat = false;

	/**
	 * Turns on auto-rotate, shrink-to-margins and centering. Expand-to-margins and
	 * force-user-format stay false, and annotations stay true.
	 */
	public PrintSettings() {
		m_AutoRotate = true;
		m_ShrinkToMargins = true;
		m_CenterInPage = true;
	}

	/**
	 * Copies every flag by value, so later changes to either object don't affect the other. ppo
	 * must not be null.
	 */
	public PrintSettings(PrintSettings ppo) {
		m_AutoRotate = ppo.m_AutoRotate;
		m_ShrinkToMargins = ppo.m_ShrinkToMargins;
		m_ExpandToMargins = ppo.m_ExpandToMargins;
		m_CenterInPage = ppo.m_CenterInPage;
		m_PrintAnnotations = ppo.m_PrintAnnotations;
		m_ForceUserPageFormat = ppo.m_ForceUserPageFormat;
	}

	/**
	 * Leaves m_PrintAnnotations true and m_ForceUserPageFormat false; change them through their
	 * setters if needed.
	 */
	public PrintSettings(boolean bAutoRotate, boolean bShrinkToMargins, boolean bExpandToMargins, boolean bCenterInPage) {
		m_AutoRotate = bAutoRotate;
		m_ShrinkToMargins = bShrinkToMargins;
		m_ExpandToMargins = bExpandToMargins;
		m_CenterInPage = bCenterInPage;
	}

	/**
	 * Get whether or not the print engine should use the user page format.
	 */
	public boolean isForceUserPageFormat() {
		return m_ForceUserPageFormat;
	}

	/**
	 * Get whether or not to print annotations on the PDF, if any exist. The
	 * default for this flag is 'True'. So, the method will return
	 * 'True' if it was never set.
	 * 
	 */
	public boolean isPrintAnnotations() {
		return m_PrintAnnotations;
	}

	/**
	 * Sets whether the user page format should be used instead of a
	 * calculated page format. The default is 'False'.
	 * 
	 * @param bForce
	 */
	public void setForceUserPageFormat(boolean bForce) {
		m_ForceUserPageFormat = bForce;
	}

	/**
	 * Set whether annotations to the PDF should be printed or not. The default
	 * for this flag is 'True'.
	 * 
	 * @param bPrint
	 */
	public void setPrintAnnotations(boolean bPrint) {
		m_PrintAnnotations = bPrint;
	}
}
