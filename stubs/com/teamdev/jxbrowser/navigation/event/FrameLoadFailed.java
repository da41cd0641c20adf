/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * A frame has failed to load.
 */
public final class FrameLoadFailed {
}
