/*
 * Receives the browser for the new window and a popup flag. The tests' handler returns null.
 */
package jalvazo.com.webbrowser;

/**
 * Hears that a page opened a window, and may return the browser that shows it.
 */
@FunctionalInterface
public interface WebBrowserWindowOpened {

    WebBrowser onWindowOpened(WebBrowser webBrowser, boolean asPopup);
}
