/*
 * Single-method callback, usable as a method reference such as list::add.
 */
package jalvazo.com.webbrowser;

/**
 * Hears a new page location.
 */
@FunctionalInterface
public interface WebBrowserLocationChanged {

    void onLocationChanged(String location);
}
