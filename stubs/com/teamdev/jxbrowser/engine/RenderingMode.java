/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.engine;

/**
 * How the engine draws its pages.
 */
public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN
}
