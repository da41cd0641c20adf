/*
 * Single-method callback: it receives the suggested name and the usingOwnFileChooser flag, and its
 * returned Optional chooses the target.
 */
package jalvazo.com.webbrowser;

import java.io.File;
import java.util.Optional;

/**
 * Chooses the file that a download is written to. An empty result skips the download.
 */
@FunctionalInterface
public interface WebBrowserFileDownloading {

    Optional<File> onFileDownloading(String suggestedFileName, boolean usingOwnFileChooser);
}
