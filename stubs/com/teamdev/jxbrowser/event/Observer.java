/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.event;

/**
 * Hears one kind of event.
 */
@FunctionalInterface
public interface Observer<E> {

    void on(E event);
}
