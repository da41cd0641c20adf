/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.view.javafx;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.DragEvent;

/**
 * Turns drag-and-drop on the view on and off: while off, drag events stop at the view.
 */
public final class DragAndDrop {

    private final Node view;

    private final EventHandler<DragEvent> blocker;

    private boolean enabled;

    DragAndDrop(Node view) {
        this.view = view;
        this.blocker = Event::consume;
        this.enabled = true;
    }

    public void enable() {
        if (!this.enabled) {
            this.view.removeEventFilter(DragEvent.ANY, this.blocker);
            this.enabled = true;
        }
    }

    public void disable() {
        if (this.enabled) {
            this.view.addEventFilter(DragEvent.ANY, this.blocker);
            this.enabled = false;
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
