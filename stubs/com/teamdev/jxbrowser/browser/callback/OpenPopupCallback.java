/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Hears that a popup was created, with the browser that loads it.
 */
@FunctionalInterface
public interface OpenPopupCallback {

    Response on(Params params);

    /**
     * The popup's browser.
     */
    final class Params {

        private final Browser popupBrowser;

        public Params(Browser popupBrowser) {
            this.popupBrowser = popupBrowser;
        }

        public Browser popupBrowser() {
            return this.popupBrowser;
        }
    }

    /**
     * The popup goes on.
     */
    final class Response {

        private Response() {
        }

        public static Response proceed() {
            return new Response();
        }
    }
}
