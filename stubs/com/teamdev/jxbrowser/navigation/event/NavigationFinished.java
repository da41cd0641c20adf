/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.navigation.event;

/**
 * The response of the navigation has arrived.
 */
public final class NavigationFinished {
}
