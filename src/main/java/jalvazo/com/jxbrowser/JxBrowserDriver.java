/*
 * Process-wide holder of a single, lazily started browser engine; every browser it returns shares
 * that engine. Both getInstance and newBrowser lock, so concurrent first calls cannot create two
 * drivers or start two engines.
 */
package jalvazo.com.jxbrowser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;

/**
 * Singleton that holds the one JxBrowser engine and makes its browsers.
 */
public final class JxBrowserDriver {

    private static JxBrowserDriver instance = null;

    /**
     * The instance is created on the first call.
     */
    public static synchronized JxBrowserDriver getInstance() {
        if (instance == null) {
            instance = new JxBrowserDriver();
        }

        return instance;
    }

    private Engine engine;

    private JxBrowserDriver() {
        this.engine = null;
    }

    /**
     * The engine starts on the first call. Returns a new browser on each call, or null when the
     * engine cannot start.
     */
    public synchronized Browser newBrowser() {
        try {
            if (this.engine == null) {
                // If starting the engine throws, the field stays null and the next call tries
                // again.
                this.engine = Engine.newInstance(RenderingMode.HARDWARE_ACCELERATED);
            }

            return this.engine.newBrowser();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
