/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.download;

/**
 * Where a download stands.
 */
public enum DownloadState {
    IN_PROGRESS,
    COMPLETE,
    CANCELLED,
    INTERRUPTED
}
