/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.callback;

/**
 * Would decide whether a popup is created. Only creating is offered, so the stand-in creates
 * every popup without asking.
 */
@FunctionalInterface
public interface CreatePopupCallback {

    Response on(Params params);

    /**
     * What the page asks for.
     */
    final class Params {
    }

    /**
     * The popup is created.
     */
    final class Response {

        private Response() {
        }

        public static Response create() {
            return new Response();
        }
    }
}
