/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * A page load has started.
 */
public final class LoadStarted {
}
