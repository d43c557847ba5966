package com.velnodex.util.event;

/**
 * Receives the events of an {@link EventSource}.
 *
 * @param <T> the type of the event payload
 */
public interface EventListener<T>
{
    /**
     * Handle an event.
     * @param event the event, carrying its payload.
     */
    void handle(Event<T> event);
}
