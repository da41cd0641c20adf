/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.download;

/**
 * What the server calls the downloaded file.
 */
public final class DownloadTarget {

    private final String suggestedFileName;

    DownloadTarget(String suggestedFileName) {
        this.suggestedFileName = suggestedFileName;
    }

    public String suggestedFileName() {
        return this.suggestedFileName;
    }
}
