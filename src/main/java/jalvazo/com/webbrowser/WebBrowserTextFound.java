/*
 * Receives only a boolean, not the number of matches or their positions.
 */
package jalvazo.com.webbrowser;

/**
 * Hears whether a text search found anything.
 */
@FunctionalInterface
public interface WebBrowserTextFound {

    void onTextFound(boolean found);
}
