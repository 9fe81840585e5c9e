/*
 * Holds the events that a send pass delivered, keeping the list reference it was given.
 */
package com.dorvivia.sdk.internal.backend;

import com.dorvivia.sdk.internal.model.events.Event;

import java.util.List;

public class SendResult {
    public final List<Event> eventsSent;

    public SendResult(List<Event> eventsSent) {
        this.eventsSent = eventsSent;
    }
}
