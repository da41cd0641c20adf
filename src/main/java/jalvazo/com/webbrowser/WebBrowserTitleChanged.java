/*
 * Single-method callback receiving the title, usable as a method reference.
 */
package jalvazo.com.webbrowser;

/**
 * Hears a new page title.
 */
@FunctionalInterface
public interface WebBrowserTitleChanged {

    void onTitleChanged(String title);
}
