/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.search;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

/**
 * Finds text on the page: the page's own search selects the next match, and the matches in the
 * page's text are counted here.
 */
public final class TextFinder {

    private final WebEngine webEngine;

    public TextFinder(WebEngine webEngine) {
        this.webEngine = webEngine;
    }

    /**
     * The result comes on the FX thread.
     */
    public void find(String text, FindOptions options, Consumer<FindResult> callback) {
        Platform.runLater(() -> {
            String escapedText = text.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            this.webEngine.executeScript("window.find('" + escapedText + "', " + options.matchesCase() + ", "
                    + options.searchesBackward() + ", true, false, true, false)");

            Object pageText = this.webEngine.executeScript("document.body ? document.body.innerText : ''");
            String content = pageText instanceof String ? (String) pageText : "";
            int numberOfMatches = 0;
            // Counts overlapping matches in the body's innerText, ignoring case unless the options
            // match case, so the count can differ from the matches Chromium highlights in
            // JxBrowser.
            for (int i = 0; i + text.length() <= content.length(); i++) {
                if (content.regionMatches(!options.matchesCase(), i, text, 0, text.length())) {
                    numberOfMatches++;
                }
            }

            callback.accept(new FindResult(numberOfMatches));
        });
    }

    public void stopFindingAndClearSelection() {
        Platform.runLater(() -> this.webEngine.executeScript("window.getSelection().removeAllRanges()"));
    }
}
