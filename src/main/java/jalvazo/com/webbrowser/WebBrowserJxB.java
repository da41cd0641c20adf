/*
 * Wraps a JxBrowser engine as a WebBrowser and turns the engine's callbacks and events into the
 * base class's notifications for popups, downloads, closing, title, location and progress. The
 * constructor registers all listeners first, and most of them move to the JavaFX thread with
 * Platform.runLater before they touch the cached title, location and progress fields. Page loads,
 * reloads and stops go through loadingQueue rather than calling the engine directly. Each download
 * is tracked in downloadMap from the moment its target file is chosen until a delayed sweep
 * removes the ended entries. History index and count leave out a leading about:blank entry once
 * one has been detected.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.fx.FXBufferedThread;
import jalvazo.com.jxbrowser.JxBrowserDriver;
import jalvazo.com.parallel.AsyncSimpleQueue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.CloseOptions;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.TitleChanged;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadState;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.download.event.DownloadCanceled;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;
import com.teamdev.jxbrowser.download.event.DownloadPaused;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.NavigationEntry;
import com.teamdev.jxbrowser.navigation.event.FrameDocumentLoadFinished;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationRedirected;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationStopped;
import com.teamdev.jxbrowser.search.FindOptions;
import com.teamdev.jxbrowser.search.TextFinder;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public final class WebBrowserJxB extends WebBrowser {

    // The period of sweeping downloaded files.
    private static final long SWEEPING_TIME = 2000;

    // Engine of JxBrowser.
    private Browser browser;

    // Browser panel window of JxBrowser.
    private BrowserView browserView;

    // Browser node for JavaFX application.
    private Node browserNode;

    // web contents: (title, url, progress).
    private String title;
    private String location;
    /**
     * Progress moves in fixed steps set by navigation events (0, 1/6, 2/6 and so on up to 1.0)
     * rather than continuously, and onProgressChanged fires only when the step actually changes.
     */
    private double progress;

    // The flag of inhibiting drag-and-drop:
    private boolean inhibitingDragAndDrop;

    // offset of blank entry but spare: (-1: unchecked, 0: no blank, 1: having blank).
    private int blankEntryOffset;

    // Map of pairs: (key) downloaded files and (value) JxBrowser downloads.
    private Map<File, Download> downloadMap;

    // thread for sweeping download map.
    private FXBufferedThread sweepingThread;

    // Queue for loading web-pages.
    private AsyncSimpleQueue loadingQueue;

    /**
     * The engine comes from the shared JxBrowserDriver and may be null; in that case no listeners
     * are registered, and the view shows only an error label.
     */
    protected WebBrowserJxB(boolean withView) {
        this(JxBrowserDriver.getInstance().newBrowser(), withView);
    }

    /**
     * Used both for a new window and for wrapping a popup's engine. The listener bodies read
     * downloadMap and loadingQueue only when an event arrives, so those fields are assigned after
     * the listeners are registered.
     */
    private WebBrowserJxB(Browser browser, boolean withView) {
        super();

        this.browser = browser;
        if (this.browser != null) {
            this.initializeBrowserForPopup();
            this.initializeBrowserForDownload();
            this.initializeBrowserForClosed();
            this.initializeBrowserForTitle();
            this.initializeBrowserForNavigation();
        }

        this.browserView = null;
        this.browserNode = null;
        if (withView) {
            this.createBrowserView();
        }

        this.title = null;
        this.location = null;
        this.progress = 0.0;

        this.inhibitingDragAndDrop = false;
        // Starting at -1 makes checkBlankEntry inspect the history the first time it is needed.
        this.blankEntryOffset = -1;
        this.downloadMap = new HashMap<>();
        this.sweepingThread = null;

        this.loadingQueue = new AsyncSimpleQueue(1);
    }

    private void initializeBrowserForPopup() {
        if (this.browser == null) {
            return;
        }

        // Every popup request is allowed; what happens to the popup is decided in the open
        // callback below.
        this.browser.set(CreatePopupCallback.class, (params) -> {
            return CreatePopupCallback.Response.create();
        });

        // Each popup gets its own WebBrowserJxB around the engine's popup browser, with a view
        // only if this instance has one. It is built on the FX thread because creating a view
        // makes JavaFX nodes. The callback itself proceeds at once.
        this.browser.set(OpenPopupCallback.class, params -> {
            Browser browser = params == null ? null : params.popupBrowser();
            if (browser != null) {
                browser.settings().defaultEncoding("UTF-8");
                Platform.runLater(() -> {
                    WebBrowser webBrowser = new WebBrowserJxB(browser, this.browserNode != null);
                    this.onWindowOpened(webBrowser, false);
                });
            }

            return OpenPopupCallback.Response.proceed();
        });
    }

    private void initializeBrowserForDownload() {
        if (this.browser == null) {
            return;
        }

        this.browser.set(
                StartDownloadCallback.class,
                (params, tell) -> {
                    // Each step of this chain is null-safe, so a missing download or target leaves
                    // suggestedFileName null, and that null is passed on to onFileDownloading.
                    final Download download = params == null ? null : params.download();
                    final DownloadTarget downloadTarget = download == null ? null : download.target();
                    final String suggestedFileName = downloadTarget == null ? null : downloadTarget.suggestedFileName();
                    // The target file is chosen on the FX thread. A null or empty choice cancels
                    // the download here, before it is tracked.
                    Platform.runLater(() -> {
                        File file = null;
                        Optional<File> optFile = this.onFileDownloading(suggestedFileName, false);
                        if (optFile != null && optFile.isPresent()) {
                            file = optFile.get();
                        }

                        if (file == null) {
                            if (tell != null) {
                                tell.cancel();
                            }
                            return;
                        }

                        if (download != null) {
                            final File downloadFile = file;
                            // If a download was already tracked for the same file, put replaces it
                            // and the older one is cancelled, so only the newest one stays active
                            // for that file.
                            Download oldDownload = this.downloadMap.put(downloadFile, download);
                            if (oldDownload != null) {
                                oldDownload.cancel();
                            }

                            // The download listeners run outside the FX thread, so
                            // onFileDownloaded is posted with runLater. Finished reports false and
                            // the other three endings report true, and each ending also schedules
                            // a sweep of the map.
                            download.on(DownloadFinished.class, event -> {
                                Platform.runLater(() -> this.onFileDownloaded(downloadFile, false));
                                this.sweepDownloadMap();
                            });
                            download.on(DownloadCanceled.class, event -> {
                                Platform.runLater(() -> this.onFileDownloaded(downloadFile, true));
                                this.sweepDownloadMap();
                            });
                            // A pause is reported like a failed ending, and the sweep later
                            // cancels any paused download it finds.
                            download.on(DownloadPaused.class, event -> {
                                Platform.runLater(() -> this.onFileDownloaded(downloadFile, true));
                                this.sweepDownloadMap();
                            });
                            download.on(DownloadInterrupted.class, event -> {
                                Platform.runLater(() -> this.onFileDownloaded(downloadFile, true));
                                this.sweepDownloadMap();
                            });
                        }

                        // The engine is told only now, so that a quick download cannot end
                        // before the listeners above hear it. A path it cannot take cancels it.
                        if (tell != null) {
                            Path path = null;
                            try {
                                // toPath throws InvalidPathException for a name the default file
                                // system rejects, which leads to the cancel below.
                                path = file.toPath();

                            } catch (InvalidPathException e) {
                                e.printStackTrace();
                                path = null;
                            }

                            if (path != null) {
                                tell.download(path);
                            } else {
                                tell.cancel();
                            }
                        }
                    });
                });
    }

    /**
     * Synchronized because download events can call this from several engine threads, and the
     * sweeping thread must be created only once. It is created lazily with SWEEPING_TIME, and each
     * ended download schedules a sweep through it instead of sweeping at once.
     */
    private synchronized void sweepDownloadMap() {
        if (this.sweepingThread == null) {
            this.sweepingThread = new FXBufferedThread(SWEEPING_TIME, true);
            this.sweepingThread.setFirstSleeping(true);
        }

        this.sweepingThread.runLater(() -> this.sweepDownloadMap__());
    }

    /**
     * Removes entries whose download is missing, paused, complete, cancelled or interrupted, and
     * calls cancel on each removed download. Entries that are still running stay in the map, and
     * null keys are skipped without being removed.
     */
    private void sweepDownloadMap__() {
        if (this.downloadMap.isEmpty()) {
            return;
        }

        Set<File> oldFiles = this.downloadMap.keySet();
        if (oldFiles == null || oldFiles.isEmpty()) {
            return;
        }

        // The loop walks a copy of the keys because it removes entries; removing through the live
        // keySet view while iterating it would throw ConcurrentModificationException.
        Set<File> oldFilesBuffer = new HashSet<>(oldFiles);
        for (File oldFile : oldFilesBuffer) {
            if (oldFile == null) {
                continue;
            }

            Download oldDownload = this.downloadMap.get(oldFile);
            if (oldDownload == null) {
                this.downloadMap.remove(oldFile);
                continue;
            }

            if (oldDownload.isPaused()) {
                this.downloadMap.remove(oldFile);
                oldDownload.cancel();
                continue;
            }

            DownloadState oldDownloadState = oldDownload.state();
            if (DownloadState.COMPLETE.equals(oldDownloadState)
                    || DownloadState.CANCELLED.equals(oldDownloadState)
                    || DownloadState.INTERRUPTED.equals(oldDownloadState)) {
                this.downloadMap.remove(oldFile);
                oldDownload.cancel();
                continue;
            }
        }
    }

    private void initializeBrowserForClosed() {
        if (this.browser == null) {
            return;
        }

        // Stops the queue on close so that queued loads do not run against a closed engine, then
        // reports the closure.
        this.browser.on(BrowserClosed.class, event -> Platform.runLater(() -> {
            if (this.loadingQueue.isAlive()) {
                this.loadingQueue.stop();
            }

            this.onOnselfClosed();
        }));
    }

    private void initializeBrowserForTitle() {
        if (this.browser == null) {
            return;
        }

        // Reads the title from the engine rather than from the event. A null title is ignored, and
        // the notification fires only when the title really differs from the cached one.
        this.browser.on(TitleChanged.class, event -> Platform.runLater(() -> {
            String title = this.browser.title();
            if (title != null && !areSameStrings(this.title, title)) {
                this.title = title;
                this.onTitleChanged(this.title);
            }
        }));
    }

    private void initializeBrowserForNavigation() {
        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        if (navigation == null) {
            return;
        }

        // A new load resets progress to 0 before the navigation steps raise it again.
        navigation.on(LoadStarted.class, event -> Platform.runLater(() -> {
            final double progress = 0.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        // Each navigation handler that follows refreshes the cached location from the engine and
        // then sets its own progress step: started 1/6 (about 0.167), redirected 2/6, finished
        // 3/6, frame document loaded 4/6, frame loaded 5/6, and whole load 1.0. Progress is not
        // kept monotonic, so if a frame event arrives after LoadFinished it sets 5/6 again.
        navigation.on(NavigationStarted.class, event -> Platform.runLater(() -> {
            String location = this.browser.url();
            if (location != null && !areSameStrings(this.location, location)) {
                this.location = location;
                this.onLocationChanged(this.location);
            }

            final double progress = 1.0/6.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        navigation.on(NavigationStopped.class, event -> {
            // Do nothing
        });

        navigation.on(NavigationRedirected.class, event -> Platform.runLater(() -> {
            String location = this.browser.url();
            if (location != null && !areSameStrings(this.location, location)) {
                this.location = location;
                this.onLocationChanged(this.location);
            }

            final double progress = 2.0/6.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        navigation.on(NavigationFinished.class, event -> Platform.runLater(() -> {
            String location = this.browser.url();
            if (location != null && !areSameStrings(this.location, location)) {
                this.location = location;
                this.onLocationChanged(this.location);
            }

            final double progress = 3.0/6.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        navigation.on(FrameDocumentLoadFinished.class, event -> Platform.runLater(() -> {
            final double progress = 4.0/6.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        navigation.on(FrameLoadFinished.class, event -> Platform.runLater(() -> {
            String location = this.browser.url();
            if (location != null && !areSameStrings(this.location, location)) {
                this.location = location;
                this.onLocationChanged(this.location);
            }

            final double progress = 5.0/6.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));

        // A failed frame load updates only the location and leaves progress unchanged.
        navigation.on(FrameLoadFailed.class, event -> Platform.runLater(() -> {
            String location = this.browser.url();
            if (location != null && !areSameStrings(this.location, location)) {
                this.location = location;
                this.onLocationChanged(this.location);
            }
        }));

        navigation.on(LoadFinished.class, event -> Platform.runLater(() -> {
            final double progress = 1.0;
            if (this.progress != progress) {
                this.progress = progress;
                this.onProgressChanged(this.progress);
            }
        }));
    }

    /**
     * Null-aware equality. Two nulls are equal, null and "a" are not, and otherwise String.equals
     * decides.
     */
    private boolean areSameStrings(String str1, String str2) {
        if (str1 == null) {
            if (str1 == str2) {
                return true;
            } else {
                return false;
            }
        }

        return str1.equals(str2);
    }

    /**
     * Without an engine or view, the node becomes a red error label and no drag-and-drop hook is
     * installed. With a view, a location listener keeps drag-and-drop disabled on PDF pages and
     * enabled elsewhere.
     */
    private void createBrowserView() {
        this.browserView = null;
        this.browserNode = null;

        if (this.browser != null) {
            this.browserView = BrowserView.newInstance(this.browser);
            this.browserNode = this.browserView;
        }

        if (this.browserView == null || this.browserNode == null) {
            Label label = new Label("Cannot use JxBrowser !!");
            label.setStyle("-fx-text-fill: red");

            this.browserView = null;
            this.browserNode = new StackPane(label);
        }

        if (this.browserView == null) {
            return;
        }

        this.addOnLocationChanged(location -> Platform.runLater(() -> {
            // Once inhibitDragAndDrop has been called, the listener stops toggling, so
            // drag-and-drop stays disabled on every page.
            if (this.inhibitingDragAndDrop) {
                return;
            }

            // The query part is cut off before the suffix test. For example, "docs/a.pdf?v=2"
            // becomes "docs/a.pdf" and disables drag-and-drop. The test is case-sensitive, so
            // ".PDF" does not match.
            String url = location;
            if (url != null && !url.isBlank()) {
                int index = url.indexOf('?');
                if (index > -1) {
                    url = url.substring(0, index);
                    url = url == null ? null : url.trim();
                }
            }

            if (url != null && url.endsWith(".pdf")) {
                this.browserView.dragAndDrop().disable();

            } else {
                this.browserView.dragAndDrop().enable();
            }
        }));
    }

    @Override
    public Node getView() {
        return this.browserNode;
    }

    /**
     * Returns null when there is no engine.
     */
    public RenderingMode getRenderingMode() {
        if (this.browser != null) {
            return this.browser.engine().options().renderingMode();
        }

        return null;
    }

    /**
     * This flag is sticky: nothing here clears it, and it also stops the PDF listener from
     * enabling drag-and-drop again.
     */
    public void inhibitDragAndDrop() {
        this.inhibitingDragAndDrop = true;

        if (this.browserView != null) {
            this.browserView.dragAndDrop().disable();
        }
    }

    @Override
    public void stop() {
        // Closes the engine at once, without running unload handlers, and then stops the queue
        // directly instead of waiting for the BrowserClosed event.
        if (this.browser != null && !this.browser.isClosed()) {
            this.browser.close();
        }

        if (this.loadingQueue.isAlive()) {
            this.loadingQueue.stop();
        }
    }

    @Override
    public void stopWithRequest() {
        if (this.browser != null) {
            if (!this.browser.isClosed()) {
                // Closing with fireBeforeUnload lets the page's beforeunload handler run, and the
                // page may stay open as a result.
                this.browser.close(CloseOptions.newBuilder().fireBeforeUnload().build());
            }

            // The queue is stopped here only if the engine actually closed; otherwise it stays
            // alive, and the BrowserClosed handler stops it if the engine closes later.
            if (this.browser.isClosed() && this.loadingQueue.isAlive()) {
                this.loadingQueue.stop();
            }
        }
    }

    @Override
    public boolean isStopped() {
        if (this.browser == null || this.browser.isClosed()) {
            return true;
        }

        return false;
    }

    /**
     * A null or blank URL is ignored. The engine's open or closed state is checked when the queued
     * task runs, not when it is queued, and any failure is printed and swallowed.
     */
    @Override
    public void load(String url) {
        if (url == null || url.isBlank()) {
            return;
        }

        this.loadingQueue.runLater(() -> {
            try {
                if (this.browser != null && !this.browser.isClosed()) {
                    Navigation navigation = this.browser.navigation();
                    if (navigation != null) {
                        navigation.loadUrl(url);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void cancelLoading() {
        // Queued behind any pending loads, so it stops whatever navigation is current when it
        // runs.
        this.loadingQueue.runLater(() -> {
            try {
                if (this.browser != null && !this.browser.isClosed()) {
                    Navigation navigation = this.browser.navigation();
                    if (navigation != null) {
                        navigation.stop();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void reload() {
        // Goes through the same queue as load, so it runs after any loads queued before it.
        this.loadingQueue.runLater(() -> {
            try {
                if (this.browser != null && !this.browser.isClosed()) {
                    Navigation navigation = this.browser.navigation();
                    if (navigation != null) {
                        navigation.reload();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void cancelFileDownloading(File file) {
        // Only a download found in the map can be cancelled; its entry stays in the map until a
        // sweep finds it cancelled.
        Download download = file == null ? null : this.downloadMap.get(file);
        if (download != null) {
            download.cancel();
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the engine's title only while nothing is cached; after that, the
        // TitleChanged handler keeps the cached value up to date.
        if (this.title == null) {
            this.title = this.browser == null ? null : this.browser.title();
        }

        return this.title;
    }

    @Override
    public String getLocation() {
        // Falls back to the engine's URL only while nothing is cached; after that, the navigation
        // handlers keep the cached value up to date.
        if (this.location == null) {
            this.location = this.browser == null ? null : this.browser.url();
        }

        return this.location;
    }

    @Override
    public double getProgress() {
        return this.progress;
    }

    @Override
    public void goBackHistory() {
        // Unlike load, history moves call the engine directly rather than through loadingQueue,
        // and failures are printed and swallowed.
        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        if (navigation == null) {
            return;
        }

        try {
            if (navigation.canGoBack()) {
                navigation.goBack();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goForwardHistory() {
        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        if (navigation == null) {
            return;
        }

        try {
            if (navigation.canGoForward()) {
                navigation.goForward();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int indexOfHistory() {
        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        if (navigation == null) {
            return -1;
        }

        try {
            this.checkBlankEntry();
            // With the history [about:blank, A, B] and the current index 2, the offset is 1, so
            // the result is 1. Math.max makes an unchecked offset of -1 count as 0.
            return navigation.currentEntryIndex() - Math.max(this.blankEntryOffset, 0);

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int countOfHistory() {
        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        if (navigation == null) {
            return 0;
        }

        try {
            this.checkBlankEntry();
            // For the same three entries the count is 3 - 1 = 2; with no blank entry first, the
            // engine's count is returned unchanged.
            return navigation.entryCount() - Math.max(this.blankEntryOffset, 0);

        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decides only once. While the history is empty or the first URL is blank, the offset stays -1
     * and is checked again on the next call. A first entry of about:blank, compared without case,
     * sets it to 1, and any other first URL sets it to 0.
     */
    private void checkBlankEntry() {
        if (this.blankEntryOffset > -1) {
            return;
        }

        Navigation navigation = this.browser == null ? null : this.browser.navigation();
        int numEntry = navigation == null ? 0 : navigation.entryCount();
        if (numEntry < 1) {
            return;
        }

        NavigationEntry entry = navigation.entryAtIndex(0);
        String url = entry == null ? null : entry.url();
        if (url == null || url.isBlank()) {
            return;
        }

        if ("about:blank".equalsIgnoreCase(url)) {
            this.blankEntryOffset = 1;

        } else {
            this.blankEntryOffset = 0;
        }
    }

    @Override
    public void findText(String text, boolean backward, WebBrowserTextFound textFound) {
        // Trims the text first. Empty text clears the highlight and reports false; otherwise a
        // case-insensitive search runs in the given direction. The result reports whether there
        // was at least one match and is delivered on the FX thread, while any exception is printed
        // and swallowed.
        TextFinder textFinder = this.browser == null ? null : this.browser.textFinder();
        if (textFinder == null) {
            return;
        }

        try {
            text = text == null ? null : text.trim();

            if (text == null || text.isEmpty()) {
                textFinder.stopFindingAndClearSelection();
                if (textFound != null) {
                    Platform.runLater(() -> textFound.onTextFound(false));
                }

            } else {
                textFinder.find(text, FindOptions.newBuilder().matchCase(false).searchBackward(backward).build(),
                        findResult -> {
                            if (textFound != null) {
                                int numMatches = findResult.numberOfMatches();
                                Platform.runLater(() -> textFound.onTextFound(numMatches > 0));
                            }
                        });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
