package com.solvalio.viewer.listeners;

/**
 * Registered with a viewer for its document.
 */
public interface DocumentListener {
}
