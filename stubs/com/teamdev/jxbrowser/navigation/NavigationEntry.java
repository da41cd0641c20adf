/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation;

/**
 * One entry of the history.
 */
public final class NavigationEntry {

    private final String url;

    NavigationEntry(String url) {
        this.url = url;
    }

    public String url() {
        return this.url;
    }
}
