/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationStopped;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;

/**
 * Loads pages in the browser's JavaFX engine and tells its load stages as navigation events. The
 * JavaFX history leaves out about:blank, so the blank page that a new browser starts on is kept
 * here as a leading entry.
 */
public final class Navigation extends Observable {

    private static final String BLANK_URL = "about:blank";

    private final Browser browser;

    private final WebEngine webEngine;

    private final int blankEntries;

    public Navigation(Browser browser, WebEngine webEngine, boolean startingBlank) {
        this.browser = browser;
        this.webEngine = webEngine;
        this.blankEntries = startingBlank ? 1 : 0;

        Worker<Void> worker = this.webEngine.getLoadWorker();
        worker.stateProperty().addListener((observable, oldState, state) -> {
            if (state == Worker.State.SCHEDULED) {
                this.fire(new LoadStarted());
                this.fire(new NavigationStarted());
            } else if (state == Worker.State.RUNNING) {
                // Fires when the load worker starts running and carries no URL or error, unlike
                // JxBrowser's NavigationFinished, which has them.
                this.fire(new NavigationFinished());
            } else if (state == Worker.State.SUCCEEDED) {
                // Fires once for the whole page, with no frame attached; JxBrowser tells each
                // frame on its own, with the frame in the event.
                this.fire(new FrameDocumentLoadFinished());
                this.fire(new FrameLoadFinished());
                this.fire(new LoadFinished());
            } else if (state == Worker.State.FAILED) {
                this.fire(new FrameLoadFailed());
                this.fire(new LoadFinished());
            } else if (state == Worker.State.CANCELLED) {
                this.fire(new NavigationStopped());
            }
        });

        // A location that changes while the page loads comes from a redirect.
        this.webEngine.locationProperty().addListener(observable -> {
            if (worker.getState() == Worker.State.RUNNING) {
                this.fire(new NavigationRedirected());
            }
        });
    }

    /**
     * A closed browser tells nothing more.
     */
    @Override
    protected <E> void fire(E event) {
        if (!this.browser.isClosed()) {
            super.fire(event);
        }
    }

    /**
     * An http or https response sent as an attachment becomes a download; anything else loads
     * in the engine.
     */
    public void loadUrl(String url) {
        // Unlike JxBrowser, an http or https URL is first requested here on the calling thread, so
        // this call blocks until the server answers or the request fails.
        if (this.browser.downloadAttachment(url)) {
            return;
        }

        Platform.runLater(() -> this.webEngine.load(url));
    }

    public void stop() {
        Platform.runLater(() -> this.webEngine.getLoadWorker().cancel());
    }

    public void reload() {
        Platform.runLater(() -> this.webEngine.reload());
    }

    public boolean canGoBack() {
        return this.webEngine.getHistory().getCurrentIndex() > 0;
    }

    public void goBack() {
        Platform.runLater(() -> this.webEngine.getHistory().go(-1));
    }

    public boolean canGoForward() {
        WebHistory history = this.webEngine.getHistory();
        return history.getCurrentIndex() < history.getEntries().size() - 1;
    }

    public void goForward() {
        Platform.runLater(() -> this.webEngine.getHistory().go(1));
    }

    public int entryCount() {
        return this.blankEntries + this.webEngine.getHistory().getEntries().size();
    }

    /**
     * Before any page the current entry is the blank one, or -1 with none.
     */
    public int currentEntryIndex() {
        WebHistory history = this.webEngine.getHistory();
        if (history.getEntries().isEmpty()) {
            return this.blankEntries - 1;
        }

        return this.blankEntries + history.getCurrentIndex();
    }

    public NavigationEntry entryAtIndex(int index) {
        if (index < this.blankEntries) {
            return new NavigationEntry(BLANK_URL);
        }

        return new NavigationEntry(this.webEngine.getHistory().getEntries().get(index - this.blankEntries).getUrl());
    }
}
