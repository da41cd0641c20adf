/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.download.event;

/**
 * The download was canceled.
 */
public final class DownloadCanceled {
}
