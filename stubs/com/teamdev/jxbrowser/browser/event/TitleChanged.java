/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.browser.event;

/**
 * The page title has changed.
 */
public final class TitleChanged {
}
