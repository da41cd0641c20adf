/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * The engine that makes browsers. Here each browser is a JavaFX WebView, so browsers are made on
 * the FX thread.
 */
public final class Engine {

    private final EngineOptions options;

    private Engine(EngineOptions options) {
        this.options = options;
    }

    public static Engine newInstance(RenderingMode renderingMode) {
        // The mode is only kept here; browsers are WebViews under either mode.
        return new Engine(new EngineOptions(renderingMode));
    }

    public EngineOptions options() {
        return this.options;
    }

    public Browser newBrowser() {
        return new Browser(this);
    }
}
