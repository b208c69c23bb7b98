/*
 * Answers permission questions by testing single bits of the /P integer of a document's standard
 * security handler, and records whether the owner password was given. The no-argument constructor
 * yields flags that pass every check.
 */
package com.solvalio.android.pdf;

/**
 * The permissions of a document, as the bits of the /P entry of its standard security handler,
 * and whether the owner password was entered. A document without security allows everything.
 */
public class PDFPermissions {
	/**
	 * 1 << 3 is bit 4 when the /P bits are counted from 1, as PDF counts them; the others are bits
	 * 5, 6 and 11.
	 */
	private static final int MODIFY = 1 << 3;
	private static final int EXTRACT = 1 << 4;
	private static final int ANNOTATE = 1 << 5;
	private static final int ASSEMBLE = 1 << 10;

	private int flags;
	private boolean ownerPassword;

	/**
	 * Permissions that allow everything.
	 */
	public PDFPermissions() {
		// Every bit set except the lowest two, so all four checks return true.
		flags = 0xFFFFFFFC;
	}

	/**
	 * The permissions of the /P bits, with whether the owner password was entered.
	 */
	public PDFPermissions(int flags, boolean ownerPasswordEntered) {
		this.flags = flags;
		this.ownerPassword = ownerPasswordEntered;
	}

	/**
	 * The /P bits.
	 */
	public int getFlags() {
		return flags;
	}

	public boolean ownerPasswordEntered() {
		return ownerPassword;
	}

	public boolean isAssembleDocumentAllowed() {
		// Each check tests one bit: flags 48 (1 << 4 and 1 << 5) allow extraction and annotations
		// but not modifying or assembling.
		return (flags & ASSEMBLE) != 0;
	}

	public boolean isChangeDocumentAllowed() {
		return (flags & MODIFY) != 0;
	}

	public boolean isExtractTextGraphicsAllowed() {
		return (flags & EXTRACT) != 0;
	}

	public boolean isModifyAnnotsAllowed() {
		return (flags & ANNOTATE) != 0;
	}
}
