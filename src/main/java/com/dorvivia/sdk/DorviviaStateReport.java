/*
 * Snapshot of the persisted install flags and the queued events. fromContext builds it from three
 * separate Storage reads: the reported and attributed flags, which default to false, and the event
 * list read from the events file.
 */
package com.dorvivia.sdk;

import android.content.Context;

import com.dorvivia.sdk.internal.Storage;
import com.dorvivia.sdk.internal.model.events.Event;

import java.util.List;

public class DorviviaStateReport {
    public final boolean installReported;
    public final boolean installAttributed;
    public final List<Event> storedEvents;

    public DorviviaStateReport(boolean installReported, boolean installAttributed, List<Event> storedEvents) {
        this.installReported = installReported;
        this.installAttributed = installAttributed;
        this.storedEvents = storedEvents;
    }

    public static DorviviaStateReport fromContext(Context context) {
        return new DorviviaStateReport(Storage.getInstallReported(context), Storage.getInstallAttributed(context), Storage.getStoredEvents(context));
    }
}
