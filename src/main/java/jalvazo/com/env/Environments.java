/*
 * Static holder for platform checks and for two lazily created, shared objects: the settings store
 * and the web-data location, both under the per-user folder. Each getter is synchronized on the
 * class, so concurrent first calls still create a single instance that all callers then share.
 */
package jalvazo.com.env;

import java.io.File;

/**
 * The platform checks and the settings of the program. Settings and web data live in a per-user
 * folder, ".jalvazo" in the user's home.
 */
public final class Environments {

    private static final String HOME_NAME = ".jalvazo";

    private static final String PROP_NAME = "jalvazo.properties";

    private static final String WEBDATA_NAME = "webdata";

    private static EnvProperties prop = null;

    private static Websites websites = null;

    private Environments() {
        // do nothing
    }

    public static boolean isMac() {
        // A missing os.name gives an empty string, so both checks return false rather than
        // throwing.
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    private static File getHomeFolder() {
        // This only builds the path; it never creates the folder.
        return new File(System.getProperty("user.home"), HOME_NAME);
    }

    /**
     * The settings are read from the properties file on the first call.
     */
    public static synchronized EnvProperties getProp() {
        if (prop == null) {
            prop = new EnvProperties(new File(getHomeFolder(), PROP_NAME));
        }

        return prop;
    }

    public static synchronized Websites getWebsites() {
        if (websites == null) {
            websites = new Websites(new File(getHomeFolder(), WEBDATA_NAME));
        }

        return websites;
    }
}
