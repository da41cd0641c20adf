/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * A navigation to a location has started.
 */
public final class NavigationStarted {
}
