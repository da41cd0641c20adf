/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser;

/**
 * The settings of a browser.
 */
public final class BrowserSettings {

    /**
     * The JavaFX engine has no default encoding to set, so this has no effect here.
     */
    public void defaultEncoding(String defaultEncoding) {
        // do nothing
    }
}
