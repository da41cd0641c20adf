/*
 * Single-method callback. A finished load is expected to end at 1.0.
 */
package jalvazo.com.webbrowser;

/**
 * Hears the loading progress, from 0 to 1.
 */
@FunctionalInterface
public interface WebBrowserProgressChanged {

    void onProgressChanged(double progress);
}
