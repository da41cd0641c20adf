/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

/**
 * Asks where a download goes. The download starts when the answer names a file, and ends when
 * the answer cancels it.
 */
@FunctionalInterface
public interface StartDownloadCallback {

    void on(Params params, Action tell);

    /**
     * The download asked about.
     */
    final class Params {

        private final Download download;

        public Params(Download download) {
            this.download = download;
        }

        public Download download() {
            return this.download;
        }
    }

    /**
     * The answer.
     */
    final class Action {

        private final Download download;

        public Action(Download download) {
            this.download = download;
        }

        public void download(Path path) {
            this.download.start(path);
        }

        public void cancel() {
            this.download.cancel();
        }
    }
}
