/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * A frame has loaded.
 */
public final class FrameLoadFinished {
}
