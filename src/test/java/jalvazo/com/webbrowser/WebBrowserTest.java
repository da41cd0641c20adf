/*
 * Tests both web engines, JxBrowser and the JavaFX WebEngine, as WebBrowserFactory hands them out,
 * against small HTML files that are written once into a temporary folder and loaded as file URIs.
 * Browser calls run on the FX thread through FxSupport. Listener results are gathered in
 * thread-safe lists or CompletableFutures and awaited with timeouts. Two JxBrowser-only tests use
 * a local HttpServer for downloads and read the private downloadMap by reflection to watch the
 * download bookkeeping.
 */
package jalvazo.com.webbrowser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.com.FxSupport;

import com.sun.net.httpserver.HttpServer;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.scene.web.WebEngine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The browser jobs on both engines, through the factory as a caller gets the browsers, on local
 * pages.
 */
class WebBrowserTest {

    @TempDir
    static Path pages;

    @BeforeAll
    static void writePages() throws Exception {
        // Holds both "apple" and "Apple" for the search test.
        Files.writeString(pages.resolve("a.html"),
                "<html><head><title>Page A</title></head><body>alpha apple Apple</body></html>");
        Files.writeString(pages.resolve("b.html"), "<html><head><title>Page B</title></head><body>beta</body></html>");
        // Opens a window from script as soon as it loads, which exercises the window-opened
        // handler.
        Files.writeString(pages.resolve("popup.html"), "<html><body><script>window.open('b.html');</script></body></html>");
        // Closes its own window 50 ms after loading, which exercises the self-closed handler.
        Files.writeString(pages.resolve("closing.html"),
                "<html><body><script>setTimeout(function() { window.close(); }, 50);</script></body></html>");
        // Its beforeunload handler asks to stay, which the stopping test relies on.
        Files.writeString(pages.resolve("staying.html"),
                "<html><head><title>Staying</title></head><body>"
                + "<script>window.onbeforeunload = function() { return 'stay'; };</script></body></html>");
        // Named .pdf so the drag-and-drop test has a PDF page to load.
        Files.writeString(pages.resolve("doc.pdf"), "%PDF-1.4");
    }

    private static String page(String name) {
        // A file: URI, which is also the location the listeners are expected to report.
        return pages.resolve(name).toUri().toString();
    }

    private static WebBrowser newBrowser(boolean withJxBrowser) throws Exception {
        // The second argument selects the engine. The first is true throughout, so each browser
        // has a view; the factory test shows false gives none.
        return FxSupport.call(() -> WebBrowserFactory.getInstance().getWebBrowser(true, withJxBrowser));
    }

    private static void loadAndWait(WebBrowser browser, String name, String title) throws Exception {
        FxSupport.call(() -> {
            browser.load(page(name));
            return null;
        });
        // Waits for both the title and full progress, since the title can change before loading
        // has finished.
        FxSupport.waitFor(name, () -> title.equals(browser.getTitle()) && browser.getProgress() == 1.0);
    }

    @Test
    void factoryGivesTheEngineThatTheArgumentsAndSettingsSelect() throws Exception {
        // With no arguments, the factory is expected to give JxBrowser under the current settings.
        assertTrue(FxSupport.call(() -> WebBrowserFactory.getInstance().getWebBrowser()) instanceof WebBrowserJxB);

        WebBrowser headless = FxSupport.call(() -> WebBrowserFactory.getInstance().getWebBrowser(false, false));
        assertTrue(headless instanceof WebBrowserFX);
        assertNull(headless.getView());
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void loadingAPageTellsTheListeners(boolean withJxBrowser) throws Exception {
        WebBrowser browser = newBrowser(withJxBrowser);
        List<String> titles = new CopyOnWriteArrayList<>();
        List<String> locations = new CopyOnWriteArrayList<>();
        List<Double> progresses = new CopyOnWriteArrayList<>();
        browser.addOnTitleChanged(titles::add);
        browser.addOnLocationChanged(locations::add);
        browser.addOnProgressChanged(progresses::add);

        loadAndWait(browser, "a.html", "Page A");

        // The lists may hold earlier values, so only the last title and the last location are
        // checked.
        assertEquals("Page A", titles.get(titles.size() - 1));
        assertEquals(page("a.html"), locations.get(locations.size() - 1));
        assertEquals(page("a.html"), FxSupport.call(() -> browser.getLocation()));
        if (withJxBrowser) {
            // Each load stage has its own step, and a step is told once.
            assertEquals(List.of(1.0 / 6.0, 3.0 / 6.0, 4.0 / 6.0, 5.0 / 6.0, 1.0), progresses);
        } else {
            // The JavaFX engine's intermediate values are not fixed; only the final 1.0 is
            // checked.
            assertEquals(1.0, progresses.get(progresses.size() - 1));
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void historyMovesBackAndForward(boolean withJxBrowser) throws Exception {
        WebBrowser browser = newBrowser(withJxBrowser);
        loadAndWait(browser, "a.html", "Page A");
        loadAndWait(browser, "b.html", "Page B");

        // The JxBrowser engine starts on about:blank, which the history leaves out.
        assertEquals(1, (int) FxSupport.call(() -> browser.indexOfHistory()));
        // Two loaded pages give a count of 2 and a current index of 1, counting from 0.
        assertEquals(2, (int) FxSupport.call(() -> browser.countOfHistory()));

        FxSupport.call(() -> {
            browser.goBackHistory();
            return null;
        });
        // Navigation is asynchronous, so the test polls until both the title and the index match.
        FxSupport.waitFor("going back", () -> "Page A".equals(browser.getTitle()) && browser.indexOfHistory() == 0);

        FxSupport.call(() -> {
            browser.goForwardHistory();
            return null;
        });
        FxSupport.waitFor("going forward", () -> "Page B".equals(browser.getTitle()) && browser.indexOfHistory() == 1);
    }

    private static boolean find(WebBrowser browser, String text) throws Exception {
        // Completed by the found callback, which may run after findText has returned.
        CompletableFuture<Boolean> found = new CompletableFuture<>();
        FxSupport.call(() -> {
            browser.findText(text, false, found::complete);
            return null;
        });
        return found.get(15, TimeUnit.SECONDS);
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void findTextTellsWhetherTheTextIsOnThePage(boolean withJxBrowser) throws Exception {
        WebBrowser browser = newBrowser(withJxBrowser);
        loadAndWait(browser, "a.html", "Page A");

        assertTrue(find(browser, "APPLE"));
        assertFalse(find(browser, "banana"));
        // A search for whitespace only is expected to report not found.
        assertFalse(find(browser, "  "));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void windowsThatPagesOpenAndCloseReachTheHandlers(boolean withJxBrowser) throws Exception {
        WebBrowser browser = newBrowser(withJxBrowser);
        CompletableFuture<Boolean> opened = new CompletableFuture<>();
        browser.setOnWindowOpened((webBrowser, asPopup) -> {
            // Completes true only when the new window's browser uses the same engine as the page
            // that opened it.
            opened.complete(withJxBrowser == (webBrowser instanceof WebBrowserJxB));
            return null;
        });
        FxSupport.call(() -> {
            browser.load(page("popup.html"));
            return null;
        });
        assertTrue(opened.get(15, TimeUnit.SECONDS));

        // A page may close its window while it is the only one in the history.
        WebBrowser closing = newBrowser(withJxBrowser);
        CompletableFuture<Boolean> closed = new CompletableFuture<>();
        // Completes the future when the page's own window.close() reaches the browser.
        closing.setOnOnselfClosed(() -> closed.complete(true));
        FxSupport.call(() -> {
            closing.load(page("closing.html"));
            return null;
        });
        assertTrue(closed.get(15, TimeUnit.SECONDS));

        // A page of another engine is taken over once it has a location.
        WebBrowser taking = newBrowser(withJxBrowser);
        FxSupport.call(() -> {
            // A separate JavaFX WebEngine, made on the FX thread. taking is expected to show
            // b.html once that engine has loaded it.
            WebEngine other = new WebEngine();
            taking.load(other);
            other.load(page("b.html"));
            return null;
        });
        FxSupport.waitFor("the page taken over", () -> "Page B".equals(taking.getTitle()));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void stopping(boolean withJxBrowser) throws Exception {
        WebBrowser browser = newBrowser(withJxBrowser);
        // The page must finish loading first, so its beforeunload handler is in place.
        loadAndWait(browser, "staying.html", "Staying");

        // A JxBrowser page may keep itself open when asked.
        FxSupport.call(() -> {
            browser.stopWithRequest();
            return null;
        });
        // With the JavaFX engine, stopWithRequest is expected to stop at once, so isStopped is
        // true only there.
        assertEquals(!withJxBrowser, browser.isStopped());

        FxSupport.call(() -> {
            browser.stop();
            return null;
        });
        // stop is expected to stop either engine, whatever the page's handler asks.
        assertTrue(browser.isStopped());
    }

    @Test
    void jxBrowserDownloadsAnAttachmentToTheChosenFileOrCancelsIt() throws Exception {
        // Five known bytes, compared in full after the download.
        byte[] data = { 1, 2, 3, 4, 5 };
        // Holds the /held response open until the finally block releases it.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets a held request block without stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"data.bin\"");
            boolean holding = exchange.getRequestURI().getPath().equals("/held");
            // Length 0 makes HttpServer send a chunked body with no declared length, so the /held
            // download cannot finish until the handler returns.
            exchange.sendResponseHeaders(200, holding ? 0 : data.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(data);
                output.flush();
                if (holding) {
                    // Keeps the download in progress so that it can be canceled.
                    release.await();
                }
            } catch (InterruptedException e) {
                // ends the response
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File target = pages.resolve("saved.bin").toFile();

            WebBrowser browser = newBrowser(true);
            // /get sends all five bytes with a fixed length, so this download should finish
            // without being canceled.
            CompletableFuture<Boolean> canceled = download(browser, base + "/get", target);
            assertFalse(canceled.get(15, TimeUnit.SECONDS));
            assertArrayEquals(data, Files.readAllBytes(target.toPath()));

            // Reflection reaches the private field, which the test expects to be keyed by target
            // file.
            Field downloadMap = WebBrowserJxB.class.getDeclaredField("downloadMap");
            downloadMap.setAccessible(true);
            // Once a download finishes, its entry is expected to be removed, leaving the map
            // empty.
            FxSupport.waitFor("the sweep", () -> ((Map<?, ?>) downloadMap.get(browser)).isEmpty());

            WebBrowser holding = newBrowser(true);
            CompletableFuture<Boolean> heldCanceled = download(holding, base + "/held", target);
            // Cancels only after the download is registered under its target, so there is
            // something to cancel.
            FxSupport.waitFor("the held download", () -> ((Map<?, ?>) downloadMap.get(holding)).containsKey(target));
            FxSupport.call(() -> {
                holding.cancelFileDownloading(target);
                return null;
            });
            assertTrue(heldCanceled.get(15, TimeUnit.SECONDS));
        } finally {
            // Releasing the latch lets the held handler return before the server stops.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * Loads the URL and answers the download of data.bin with the target. The result tells whether
     * the download ended canceled.
     */
    private static CompletableFuture<Boolean> download(WebBrowser browser, String url, File target) {
        CompletableFuture<Boolean> canceled = new CompletableFuture<>();
        // Only a suggested name of data.bin is given the target file.
        browser.setOnFileDownloading((name, ownFileChooser) -> "data.bin".equals(name) ? Optional.of(target) : null);
        // Completes true only for this target when the download ended canceled; a finished
        // download completes it with false.
        browser.setOnFileDownloaded((file, wasCanceled) -> canceled.complete(target.equals(file) && wasCanceled));
        browser.load(url);
        return canceled;
    }

    @Test
    void jxBrowserDragAndDropIsOffOnPdfPagesAndWhenInhibited() throws Exception {
        WebBrowserJxB browser = (WebBrowserJxB) newBrowser(true);
        BrowserView view = (BrowserView) browser.getView();

        browser.load(page("doc.pdf"));
        // Drag and drop is expected to turn off on the PDF page and back on for an HTML page.
        FxSupport.waitFor("drag-and-drop off", () -> !view.dragAndDrop().isEnabled());
        loadAndWait(browser, "a.html", "Page A");
        FxSupport.waitFor("drag-and-drop on", () -> view.dragAndDrop().isEnabled());

        // After inhibiting, drag and drop must stay off even on an HTML page.
        FxSupport.call(() -> {
            browser.inhibitDragAndDrop();
            return null;
        });
        loadAndWait(browser, "b.html", "Page B");
        // Read on the FX thread, where the view's state is changed.
        assertFalse(FxSupport.call(() -> view.dragAndDrop().isEnabled()));
    }
}
