/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * The document of a frame is parsed.
 */
public final class FrameDocumentLoadFinished {
}
