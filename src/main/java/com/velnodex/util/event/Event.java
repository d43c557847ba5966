package com.velnodex.util.event;

/**
 * An event carrying a payload from an {@link EventSource} to its listeners.
 *
 * @param <T> the type of the payload
 */
public class Event<T>
{
    private final T mPayload;

    /**
     * Create an Event.
     * @param payload the payload, may be null.
     */
    public Event(T payload)
    {
        // Null is kept as is, so listeners must allow for a null payload.
        mPayload = payload;
    }

    /**
     * @return the payload of this event.
     */
    public T getPayload()
    {
        return mPayload;
    }
}
