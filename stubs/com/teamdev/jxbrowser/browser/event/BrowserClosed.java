/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.event;

/**
 * The browser has closed.
 */
public final class BrowserClosed {
}
