/*
 * Single-method callback: it receives the file and a flag that is true when the download was
 * canceled.
 */
package jalvazo.com.webbrowser;

import java.io.File;

/**
 * Hears that a download ended, finished or canceled.
 */
@FunctionalInterface
public interface WebBrowserFileDownloaded {

    void onFileDownloaded(File file, boolean canceled);
}
