/*
 * Three constants, one per kind of text markup, with no fields or behaviour.
 */
package com.solvalio.notes.utils;

/**
 * The kinds of text markup.
 */
public enum AnnotationType {
	HIGHLIGHT, UNDERLINE, STRIKETHROUGH
}
