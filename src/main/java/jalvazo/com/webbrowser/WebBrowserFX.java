/*
 * Implements the browser on the JavaFX WebEngine, optionally wrapped in a WebView for display. The
 * constructor builds the engine and initializeEngine wires the engine's popup, visibility, title,
 * location and progress events to the base class callbacks. Navigation, history and query methods
 * delegate to the engine and guard against a missing engine. The stopped flag is read and written
 * under the object's monitor. findText runs the page's window.find script and reports its result
 * on the JavaFX thread.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.env.Environments;

import java.io.File;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

public final class WebBrowserFX extends WebBrowser {

    private WebView webView;

    private WebEngine webEngine;

    private boolean stopped;

    /**
     * With withView false the engine has no view, so getView returns null and the page is never
     * shown.
     */
    protected WebBrowserFX(boolean withView) {
        if (withView) {
            this.webView = new WebView();
            this.webEngine = this.webView.getEngine();
        } else {
            this.webView = null;
            this.webEngine = new WebEngine();
        }

        this.initializeEngine();

        this.stopped = false;
    }

    private void initializeEngine() {
        if (this.webEngine == null) {
            return;
        }

        // The user data directory is set here, before the engine has loaded anything; with no
        // configured path the engine keeps its default.
        String webdataPath = Environments.getWebsites().getWebdataPath();
        if (webdataPath != null && !webdataPath.isEmpty()) {
            this.webEngine.setUserDataDirectory(new File(webdataPath));
        }

        // A popup request whose features include a menu is reported as a normal window (asPopup
        // false), any other as a popup. The engine returned here receives the new window's
        // content: the handler's browser engine if it is a WebBrowserFX, otherwise a new engine
        // with no view, so the handler never returns null.
        this.webEngine.setCreatePopupHandler(config -> {
            WebBrowser webBrowser = null;
            if (config != null && config.hasMenu()) { // TODO: Is it possible to check correctly?
                webBrowser = WebBrowserFX.this.onWindowOpened(null, false);
            } else {
                webBrowser = WebBrowserFX.this.onWindowOpened(null, true);
            }

            WebEngine webEngine = null;
            if (webBrowser != null && webBrowser instanceof WebBrowserFX) {
                webEngine = ((WebBrowserFX) webBrowser).webEngine;
            } else {
                webEngine = new WebEngine();
            }

            return webEngine;
        });

        // Fires when the page hides its window, such as a script closing it; a false value is
        // reported as the browser closing itself.
        this.webEngine.setOnVisibilityChanged(event -> {
            if (event != null && !event.getData()) {
                WebBrowserFX.this.onOnselfClosed();
            }
        });

        // Each listener re-reads the current value through the getters instead of using the
        // observable's own value.
        this.webEngine.titleProperty().addListener(e -> WebBrowserFX.this.onTitleChanged(this.getTitle()));

        this.webEngine.locationProperty()
                .addListener(e -> WebBrowserFX.this.onLocationChanged(this.getLocation()));

        Worker<Void> worker = this.webEngine.getLoadWorker();
        if (worker != null) {
            worker.progressProperty()
                    .addListener(e -> WebBrowserFX.this.onProgressChanged(this.getProgress()));
        }
    }

    public WebEngine getWebEngine() {
        return this.webEngine;
    }

    @Override
    public Node getView() {
        return this.webView;
    }

    @Override
    public void stop() {
        if (this.webEngine != null) {
            // Loads about:blank directly, so this must run on the JavaFX thread as WebEngine
            // requires.
            this.webEngine.load("about:blank");
        }
        synchronized (this) {
            this.stopped = true;
        }
    }

    @Override
    public void stopWithRequest() {
        if (this.webEngine != null) {
            // Defers the blank page to the JavaFX thread so this can be called from any thread;
            // the flag below is set at once, before the blank page has loaded.
            Platform.runLater(() -> {
                this.webEngine.load("about:blank");
            });
        }

        synchronized (this) {
            this.stopped = true;
        }
    }

    @Override
    public synchronized boolean isStopped() {
        // Nothing in this class clears the flag once set.
        return this.stopped;
    }

    @Override
    public void load(String url) {
        if (this.webEngine == null) {
            return;
        }

        // Null or empty addresses are ignored, leaving the current page loaded.
        if (url != null && !url.isEmpty()) {
            this.webEngine.load(url);
        }
    }

    @Override
    public void cancelLoading() {
        Worker<Void> worker = this.webEngine == null ? null : this.webEngine.getLoadWorker();
        if (worker != null) {
            worker.cancel();
        }
    }

    @Override
    public void reload() {
        if (this.webEngine != null) {
            this.webEngine.reload();
        }
    }

    @Override
    public void cancelFileDownloading(File outFile) {
        // do nothing
    }

    @Override
    public String getTitle() {
        return this.webEngine == null ? null : this.webEngine.getTitle();
    }

    @Override
    public String getLocation() {
        return this.webEngine == null ? null : this.webEngine.getLocation();
    }

    @Override
    public double getProgress() {
        Worker<Void> worker = this.webEngine == null ? null : this.webEngine.getLoadWorker();
        // Returns 0 without a worker; the worker itself reports -1 while progress is unknown.
        return worker == null ? 0D : worker.getProgress();
    }

    @Override
    public void goBackHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return;
        }

        try {
            // WebHistory.go throws when the offset leaves the history range, so at the first entry
            // this only prints the stack trace and stays put.
            history.go(-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goForwardHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return;
        }

        try {
            // Likewise, at the last entry the exception is caught and the page does not change.
            history.go(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int indexOfHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        // -1 signals that no history exists.
        return history == null ? -1 : history.getCurrentIndex();
    }

    @Override
    public int countOfHistory() {
        WebHistory history = this.webEngine == null ? null : this.webEngine.getHistory();
        if (history == null) {
            return 0;
        }

        ObservableList<WebHistory.Entry> entries = history.getEntries();
        return entries == null ? 0 : entries.size();
    }

    @Override
    public void findText(String text, boolean backward, WebBrowserTextFound textFound) {
        boolean found = false;

        try {
            if (text == null || text.isBlank()) {
                return;
            }

            // Backslashes are escaped first so that the backslashes added for quotes and line
            // breaks are not doubled again; for example a"b becomes a\"b.
            if (this.webEngine != null) {
                // escape the text so that it stays inside the JavaScript string literal
                String escapedText = text.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r");

                // window.find arguments in order: text, case-sensitive false, backward as given,
                // wrap around true, whole word false, search in frames true, show dialog false.
                Object status = this.webEngine.executeScript(
                        MessageFormat.format("window.find(\"{0}\", false, {1}, true, false, true, false)", escapedText, backward));

                // Any non-Boolean script result leaves found at false.
                if (status != null && status instanceof Boolean) {
                    found = (boolean) status;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            found = false;
        } finally {
            // The finally block also runs after the early return for blank text, so the callback
            // still receives false; it is posted with runLater and so arrives after this method
            // returns.
            final boolean foundValue = found;

            if (textFound != null) {
                Platform.runLater(() -> textFound.onTextFound(foundValue));
            }
        }
    }
}
