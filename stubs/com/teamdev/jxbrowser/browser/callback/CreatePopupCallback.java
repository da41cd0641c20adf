/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.callback;

/**
 * Decides whether a popup that a page asks for is created.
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
     * Create or suppress.
     */
    final class Response {

        private final boolean create;

        private Response(boolean create) {
            this.create = create;
        }

        public static Response create() {
            return new Response(true);
        }

        public static Response suppress() {
            return new Response(false);
        }

        public boolean isCreate() {
            return this.create;
        }
    }
}
