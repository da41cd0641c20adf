/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.search.TextFinder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A browser over a JavaFX WebView, made on the FX thread. Its events come on the FX thread.
 */
public final class Browser extends Observable {

    private static final Pattern FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

    private static final String BEFORE_UNLOAD_SCRIPT = "(function() {"
            + " var event = document.createEvent('BeforeUnloadEvent');"
            + " event.initEvent('beforeunload', false, true);"
            + " return window.dispatchEvent(event) && !event.returnValue; })()";

    private final Engine engine;

    private final WebView webView;

    private final WebEngine webEngine;

    private final Navigation navigation;

    private final TextFinder textFinder;

    private final BrowserSettings settings;

    private final Map<Class<?>, Object> callbacks;

    private volatile boolean closed;

    /**
     * A new browser starts on about:blank.
     */
    public Browser(Engine engine) {
        this(engine, true);
    }

    private Browser(Engine engine, boolean startingBlank) {
        this.engine = engine;
        this.webView = new WebView();
        this.webEngine = this.webView.getEngine();
        this.navigation = new Navigation(this, this.webEngine, startingBlank);
        this.textFinder = new TextFinder(this.webEngine);
        this.settings = new BrowserSettings();
        this.callbacks = new ConcurrentHashMap<>();
        this.closed = false;

        this.webEngine.titleProperty().addListener(observable -> {
            if (!this.closed) {
                // The event carries no title in this stub, unlike JxBrowser's TitleChanged, which
                // has title(); the new title is read through title().
                this.fire(new TitleChanged());
            }
        });
        this.webEngine.setCreatePopupHandler(features -> this.openPopup());
        // window.close() hides the page.
        this.webEngine.setOnVisibilityChanged(event -> {
            if (!event.getData()) {
                this.close();
            }
        });
        if (startingBlank) {
            this.webEngine.load("about:blank");
        }
    }

    /**
     * Returns the popup's engine. Every popup is created, as CreatePopupCallback can only answer.
     */
    private WebEngine openPopup() {
        Browser popupBrowser = new Browser(this.engine, false);
        OpenPopupCallback openPopup = this.get(OpenPopupCallback.class);
        if (openPopup != null) {
            openPopup.on(new OpenPopupCallback.Params(popupBrowser));
        }

        return popupBrowser.webEngine;
    }

    public <C> void set(Class<C> callbackClass, C callback) {
        this.callbacks.put(callbackClass, callback);
    }

    private <C> C get(Class<C> callbackClass) {
        return callbackClass.cast(this.callbacks.get(callbackClass));
    }

    /**
     * The view of this browser, for BrowserView.
     */
    public WebView webView() {
        return this.webView;
    }

    /**
     * Asks for the URL, and when the response is an attachment, offers it as a download through
     * StartDownloadCallback and returns true. Other responses are dropped, and the engine loads
     * the URL itself.
     */
    public boolean downloadAttachment(String url) {
        // Unlike JxBrowser, which raises StartDownloadCallback for any download the engine meets,
        // this stub checks only URLs passed to this method, so a download started from a link in
        // the page does not reach the callback.
        StartDownloadCallback startDownload = this.get(StartDownloadCallback.class);
        if (startDownload == null || url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return false;
        }

        HttpURLConnection connection;
        String disposition;
        try {
            // Reading a header sends the request; if the answer is not an attachment, it is
            // dropped and the engine requests the URL again, so the server sees two requests where
            // JxBrowser sends one.
            connection = (HttpURLConnection) new URL(url).openConnection();
            disposition = connection.getHeaderField("Content-Disposition");
        } catch (IOException e) {
            return false;
        }

        if (disposition == null || !disposition.trim().toLowerCase().startsWith("attachment")) {
            connection.disconnect();
            return false;
        }

        Matcher matcher = FILE_NAME.matcher(disposition);
        String path = connection.getURL().getPath();
        String fileName = matcher.find() ? matcher.group(1).trim() : path.substring(path.lastIndexOf('/') + 1);
        Download download = new Download(connection, fileName);
        startDownload.on(new StartDownloadCallback.Params(download), new StartDownloadCallback.Action(download));
        return true;
    }

    public BrowserSettings settings() {
        return this.settings;
    }

    public String title() {
        return this.webEngine.getTitle();
    }

    public String url() {
        return this.webEngine.getLocation();
    }

    public Navigation navigation() {
        return this.navigation;
    }

    public Engine engine() {
        return this.engine;
    }

    public TextFinder textFinder() {
        return this.textFinder;
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * Closes at once: the page is dropped and BrowserClosed comes on the FX thread.
     */
    public void close() {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }

        Platform.runLater(() -> {
            this.webEngine.load("about:blank");
            this.fire(new BrowserClosed());
        });
    }

    /**
     * With fireBeforeUnload, the page's beforeunload runs first, and a page that cancels it or
     * asks to stay keeps the browser open.
     */
    public void close(CloseOptions options) {
        if (options != null && options.firesBeforeUnload() && !this.closed) {
            FutureTask<Object> beforeUnload = new FutureTask<>(() -> this.webEngine.executeScript(BEFORE_UNLOAD_SCRIPT));
            if (Platform.isFxApplicationThread()) {
                beforeUnload.run();
            } else {
                Platform.runLater(beforeUnload);
            }

            try {
                if (Boolean.FALSE.equals(beforeUnload.get())) {
                    return;
                }
            } catch (Exception e) {
                // a page whose script fails closes
            }
        }

        this.close();
    }
}
