/*
 * Gives the path of the web engines' data folder, creating the folder on demand.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * The places of the web engines.
 */
public final class Websites {

    private final File webdataFolder;

    Websites(File webdataFolder) {
        this.webdataFolder = webdataFolder;
    }

    /**
     * The folder for the web engines' data, made on the first call. Null when it cannot be made.
     */
    public String getWebdataPath() {
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists, which would otherwise look like a failure.
        if (!this.webdataFolder.isDirectory() && !this.webdataFolder.mkdirs()) {
            return null;
        }

        return this.webdataFolder.getPath();
    }
}
