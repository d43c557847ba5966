package com.velnodex.util.event;

import java.util.Collection;

/**
 * A source of events to which {@link EventListener}s can be added.
 *
 * @param <T> the type of the event payload
 */
public interface EventSource<T>
{
    /**
     * @param listener the listener to add.
     */
    void addListener(EventListener<T> listener);

    /**
     * @param listener the listener to remove.
     */
    void removeListener(EventListener<T> listener);

    /**
     * @param listeners the listeners to add.
     */
    void addAllListeners(Collection<EventListener<T>> listeners);

    /** Remove every listener. */
    void removeAllListeners();

    /**
     * @return true if at least one listener is registered.
     */
    boolean hasListeners();
}
