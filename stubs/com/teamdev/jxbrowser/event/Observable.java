/*
 * Stands in for JxBrowser, which no registry here serves: only what this project calls.
 */
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps observers by event class and tells them of the events fired.
 */
public abstract class Observable {

    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();

    /**
     * Nothing is returned here, unlike JxBrowser's Subscription, so an observer can't be removed.
     */
    public <E> void on(Class<E> eventClass, Observer<E> observer) {
        this.observers.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add(observer);
    }

    @SuppressWarnings("unchecked")
    protected <E> void fire(E event) {
        List<Observer<?>> list = this.observers.get(event.getClass());
        if (list == null) {
            return;
        }

        for (Observer<?> observer : list) {
            ((Observer<E>) observer).on(event);
        }
    }
}
