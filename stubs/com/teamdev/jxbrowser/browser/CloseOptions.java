/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser;

/**
 * How a browser closes: at once, or after asking the page through beforeunload.
 */
public final class CloseOptions {

    private final boolean fireBeforeUnload;

    private CloseOptions(boolean fireBeforeUnload) {
        this.fireBeforeUnload = fireBeforeUnload;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    boolean firesBeforeUnload() {
        return this.fireBeforeUnload;
    }

    /**
     * Builds the options.
     */
    public static final class Builder {

        private boolean fireBeforeUnload = false;

        public Builder fireBeforeUnload() {
            this.fireBeforeUnload = true;
            return this;
        }

        public CloseOptions build() {
            return new CloseOptions(this.fireBeforeUnload);
        }
    }
}
