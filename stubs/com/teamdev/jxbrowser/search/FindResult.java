/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.search;

/**
 * What a search found.
 */
public final class FindResult {

    private final int numberOfMatches;

    FindResult(int numberOfMatches) {
        this.numberOfMatches = numberOfMatches;
    }

    public int numberOfMatches() {
        return this.numberOfMatches;
    }
}
