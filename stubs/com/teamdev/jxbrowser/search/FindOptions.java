/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.search;

/**
 * How text is searched for.
 */
public final class FindOptions {

    /**
     * Collects case matching and backward search through the builder, both false by default, and
     * keeps them fixed once built.
     */
    private final boolean matchCase;

    private final boolean searchBackward;

    private FindOptions(boolean matchCase, boolean searchBackward) {
        this.matchCase = matchCase;
        this.searchBackward = searchBackward;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    boolean matchesCase() {
        return this.matchCase;
    }

    boolean searchesBackward() {
        return this.searchBackward;
    }

    /**
     * Builds the options.
     */
    public static final class Builder {

        private boolean matchCase = false;

        private boolean searchBackward = false;

        public Builder matchCase(boolean matchCase) {
            this.matchCase = matchCase;
            return this;
        }

        public Builder searchBackward(boolean searchBackward) {
            this.searchBackward = searchBackward;
            return this;
        }

        public FindOptions build() {
            return new FindOptions(this.matchCase, this.searchBackward);
        }
    }
}
