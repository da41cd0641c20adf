/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * The page load has ended.
 */
public final class LoadFinished {
}
