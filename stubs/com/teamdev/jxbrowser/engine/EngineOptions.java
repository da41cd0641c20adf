/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.engine;

/**
 * The options the engine started with.
 */
public final class EngineOptions {

    private final RenderingMode renderingMode;

    EngineOptions(RenderingMode renderingMode) {
        this.renderingMode = renderingMode;
    }

    public RenderingMode renderingMode() {
        return this.renderingMode;
    }
}
