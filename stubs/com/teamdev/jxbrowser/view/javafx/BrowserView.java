/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.StackPane;

/**
 * The JavaFX node that shows a browser.
 */
public final class BrowserView extends StackPane {

    private final DragAndDrop dragAndDrop;

    private BrowserView(Browser browser) {
        // Shows a JavaFX WebView, whereas JxBrowser renders the page through Chromium.
        super(browser.webView());
        this.dragAndDrop = new DragAndDrop(this);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    public DragAndDrop dragAndDrop() {
        return this.dragAndDrop;
    }
}
