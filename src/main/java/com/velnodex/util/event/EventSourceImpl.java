package com.velnodex.util.event;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link EventSource} that notifies its listeners synchronously, on the caller's thread.
 *
 * @param <T> the type of the event payload
 */
public class EventSourceImpl<T> implements EventSource<T>
{
    /** Copy-on-write, so listeners may be added or removed while a notification is dispatched. */
    private final Collection<EventListener<T>> mListeners = new CopyOnWriteArrayList<EventListener<T>>();

    @Override
    public void addListener(EventListener<T> listener)
    {
        // Duplicates are allowed, and a listener added twice is notified twice.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(EventListener<T> listener)
    {
        // Removes only one occurrence of a duplicated listener.
        mListeners.remove(listener);
    }

    @Override
    public void addAllListeners(Collection<EventListener<T>> listeners)
    {
        mListeners.addAll(listeners);
    }

    @Override
    public void removeAllListeners()
    {
        mListeners.clear();
    }

    @Override
    public boolean hasListeners()
    {
        return !mListeners.isEmpty();
    }

    /**
     * Wrap the payload in an {@link Event} and hand it to every listener before returning.
     * @param payload the payload, may be null.
     */
    public void notify(T payload)
    {
        // One Event is shared by all listeners.
        Event<T> event = new Event<T>(payload);
        // Iterates over a snapshot, so listeners added during dispatch wait for the next event. A
        // throwing listener stops the rest, and its exception reaches the caller.
        for (EventListener<T> listener : mListeners)
        {
            listener.handle(event);
        }
    }
}
