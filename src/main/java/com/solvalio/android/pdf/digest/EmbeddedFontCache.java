package com.solvalio.android.pdf.digest;

/**
 * Font programs read from embedded font files, by the reference of their stream.
 */
public class EmbeddedFontCache extends FontCache {
}
