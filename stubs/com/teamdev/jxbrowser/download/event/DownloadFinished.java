/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.download.event;

/**
 * The download has written all of its bytes.
 */
public final class DownloadFinished {
}
