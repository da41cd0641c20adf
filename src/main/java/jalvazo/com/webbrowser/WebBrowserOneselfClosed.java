/*
 * Takes no arguments, so a plain no-argument lambda fits it.
 */
package jalvazo.com.webbrowser;

/**
 * Hears that a page closed its own window.
 */
@FunctionalInterface
public interface WebBrowserOneselfClosed {

    void onOnselfClosed();
}
