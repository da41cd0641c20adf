/*
 * Factory singleton that creates browsers, choosing the implementation from the web_browser_type
 * property, which defaults to jxbrowser. The match is case-insensitive, and any other value
 * selects the JavaFX engine.
 */
package jalvazo.com.webbrowser;

import jalvazo.com.env.Environments;

public final class WebBrowserFactory {

    /**
     * Read once, when the class is initialized; later property changes have no effect.
     */
    private static final String WEB_BROWSER_TYPE = Environments.getProp().getProperty("web_browser_type", "jxbrowser");

    private static WebBrowserFactory instance = null;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static WebBrowserFactory getInstance() {
        if (instance == null) {
            instance = new WebBrowserFactory();
        }

        return instance;
    }

    private WebBrowserFactory() {
        // do nothing
    }

    public WebBrowser getWebBrowser() {
        return this.getWebBrowser(true);
    }

    public WebBrowser getWebBrowser(boolean withView) {
        return this.getWebBrowser(withView, "jxbrowser".equalsIgnoreCase(WEB_BROWSER_TYPE));
    }

    public WebBrowser getWebBrowser(boolean withView, boolean withJxBrowser) {
        WebBrowser webBrowser = null;

        if (withJxBrowser) {
            webBrowser = new WebBrowserJxB(withView);
        } else {
            webBrowser = new WebBrowserFX(withView);
        }

        return webBrowser;
    }
}
