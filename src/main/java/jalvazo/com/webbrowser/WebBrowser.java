/*
 * Defines an abstract browser component that concrete engines extend: subclasses implement
 * loading, navigation, history and search, and call the protected on… methods to report events.
 * Close, new-window and download events each go to at most one handler, replaced by each set call.
 * Title, location and progress changes go to lists of listeners. load(WebEngine) lets the browser
 * take over the page that another JavaFX engine is opening, either at once or as soon as that
 * engine reaches a real address.
 */
package jalvazo.com.webbrowser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.web.WebEngine;

public abstract class WebBrowser {

    /**
     * Engine whose first real location is still awaited by load(WebEngine); null when nothing is
     * pending.
     */
    private WebEngine refWebEngine;

    private WebBrowserOneselfClosed oneselfClosed;

    private WebBrowserWindowOpened windowOpened;

    private WebBrowserFileDownloading fileDownloading;

    private WebBrowserFileDownloaded fileDownloaded;

    private List<WebBrowserTitleChanged> titleChangedList;

    private List<WebBrowserLocationChanged> locationChangedList;

    private List<WebBrowserProgressChanged> progressChangedList;

    protected WebBrowser() {
        this.refWebEngine = null;

        this.oneselfClosed = null;
        this.windowOpened = null;
        this.fileDownloading = null;
        this.fileDownloaded = null;

        this.titleChangedList = null;
        this.locationChangedList = null;
        this.progressChangedList = null;
    }

    public abstract Node getView();

    public abstract void stop();

    public abstract void stopWithRequest();

    public abstract boolean isStopped();

    public abstract void load(String url);

    /**
     * If the given engine already shows a non-blank address other than about:blank, that address
     * is loaded here and nothing is kept. Otherwise the engine is remembered and a location
     * listener waits for it. For example, an engine still at about:blank is stored, and when its
     * location later becomes a page address, that address is loaded through load(String).
     */
    public final void load(WebEngine webEngine) {
        if (webEngine == null) {
            return;
        }

        String location = webEngine.getLocation();

        if (location != null && !location.isBlank() && !"about:blank".equalsIgnoreCase(location)) {
            this.refWebEngine = null;
            this.load(location);
            return;
        }

        this.refWebEngine = webEngine;

        this.refWebEngine.locationProperty().addListener(o -> {
            // The listener stays attached to the engine for good, so it must do nothing once
            // another engine has replaced this one or the hand-over has already happened.
            if (this.refWebEngine != webEngine) {
                return;
            }

            String location_ = this.refWebEngine.getLocation();
            if (location_ == null || location_.isBlank() || "about:blank".equalsIgnoreCase(location_)) {
                return;
            }

            // Clearing the reference first makes every later location change on that engine hit
            // the guard above, so each engine hands over at most one address.
            this.refWebEngine = null;
            this.load(location_);
        });
    }

    public abstract void cancelLoading();

    public abstract void reload();

    public final void setOnOnselfClosed(WebBrowserOneselfClosed oneselfClosed) {
        this.oneselfClosed = oneselfClosed;
    }

    protected final void onOnselfClosed() {
        if (this.oneselfClosed != null) {
            this.oneselfClosed.onOnselfClosed();
        }
    }

    public final void setOnWindowOpened(WebBrowserWindowOpened windowOpened) {
        this.windowOpened = windowOpened;
    }

    /**
     * Returns null when no handler is set; the handler may also return null, and callers must then
     * cope without a browser for the new window.
     */
    protected final WebBrowser onWindowOpened(WebBrowser webBrowser, boolean asPopup) {
        return this.windowOpened == null ? null : this.windowOpened.onWindowOpened(webBrowser, asPopup);
    }

    public abstract void cancelFileDownloading(File outFile);

    public final void setOnFileDownloading(WebBrowserFileDownloading fileDownloading) {
        this.fileDownloading = fileDownloading;
    }

    /**
     * Returns null rather than an Optional when no handler is registered, so callers have to test
     * for null before using the result.
     */
    protected final Optional<File> onFileDownloading(String suggestedFileName, boolean usingOwnFileChooser) {
        return this.fileDownloading == null ? null
                : this.fileDownloading.onFileDownloading(suggestedFileName, usingOwnFileChooser);
    }

    public final void setOnFileDownloaded(WebBrowserFileDownloaded fileDownloaded) {
        this.fileDownloaded = fileDownloaded;
    }

    protected final void onFileDownloaded(File file, boolean canceled) {
        if (this.fileDownloaded != null) {
            this.fileDownloaded.onFileDownloaded(file, canceled);
        }
    }

    public abstract String getTitle();

    /**
     * Null listeners are dropped and the list is created on first use; adding the same listener
     * twice makes it run twice per change.
     */
    public final void addOnTitleChanged(WebBrowserTitleChanged titleChanged) {
        if (titleChanged == null) {
            return;
        }

        if (this.titleChangedList == null) {
            this.titleChangedList = new ArrayList<>();
        }

        this.titleChangedList.add(titleChanged);
    }

    /**
     * Listeners run in the order they were added, on the thread that calls this method; with none
     * registered nothing happens.
     */
    protected final void onTitleChanged(String title) {
        if (this.titleChangedList == null || this.titleChangedList.isEmpty()) {
            return;
        }

        for (WebBrowserTitleChanged titleChanged : this.titleChangedList) {
            if (titleChanged != null) {
                titleChanged.onTitleChanged(title);
            }
        }
    }

    public abstract String getLocation();

    public final void addOnLocationChanged(WebBrowserLocationChanged locationChanged) {
        if (locationChanged == null) {
            return;
        }

        if (this.locationChangedList == null) {
            this.locationChangedList = new ArrayList<>();
        }

        this.locationChangedList.add(locationChanged);
    }

    protected final void onLocationChanged(String location) {
        if (this.locationChangedList == null || this.locationChangedList.isEmpty()) {
            return;
        }

        for (WebBrowserLocationChanged locationChanged : this.locationChangedList) {
            if (locationChanged != null) {
                locationChanged.onLocationChanged(location);
            }
        }
    }

    public abstract double getProgress();

    public final void addOnProgressChanged(WebBrowserProgressChanged progressChanged) {
        if (progressChanged == null) {
            return;
        }

        if (this.progressChangedList == null) {
            this.progressChangedList = new ArrayList<>();
        }

        this.progressChangedList.add(progressChanged);
    }

    protected final void onProgressChanged(double progress) {
        if (this.progressChangedList == null || this.progressChangedList.isEmpty()) {
            return;
        }

        for (WebBrowserProgressChanged progressChanged : this.progressChangedList) {
            if (progressChanged != null) {
                progressChanged.onProgressChanged(progress);
            }
        }
    }

    public abstract void goBackHistory();

    public abstract void goForwardHistory();

    public abstract int indexOfHistory();

    public abstract int countOfHistory();

    public abstract void findText(String text, boolean backward, WebBrowserTextFound textFound);
}
