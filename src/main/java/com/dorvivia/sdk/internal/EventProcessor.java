/*
 * Turns install and conversion calls into events saved in the Storage queue, and later sends them
 * through DorviviaBackend. The on*Event methods only enqueue events and set the install flags.
 * sendEvents reads the whole queue from file, sends each event still IN_QUEUE and writes the list
 * back with the updated states. Every DorviviaResult it returns carries a state report.
 */
package com.dorvivia.sdk.internal;

import android.content.Context;

import com.dorvivia.sdk.DorviviaResult;
import com.dorvivia.sdk.DorviviaStateReport;
import com.dorvivia.sdk.internal.backend.BackendException;
import com.dorvivia.sdk.internal.backend.DorviviaBackend;
import com.dorvivia.sdk.internal.model.events.AttributedInstallEvent;
import com.dorvivia.sdk.internal.model.events.ConversionEvent;
import com.dorvivia.sdk.internal.model.events.Event;
import com.dorvivia.sdk.internal.model.events.OrganicInstallEvent;
import com.dorvivia.sdk.internal.utils.ConnectionChecker;

import java.math.BigDecimal;
import java.util.ArrayList;

public class EventProcessor {
    private final DorviviaBackend backend;
    private final Context context;

    public EventProcessor(Context context, DorviviaBackend backend) {
        this.backend = backend;
        this.context = context;
    }

    /**
     * AppInfo is rebuilt from the context on each call, and the event is only queued here, not
     * sent.
     */
    public Event onConversionEvent(BigDecimal payout) {
        Event event = new ConversionEvent(AppInfo.fromContext(context), payout);
        storeEvent(context, event);
        return event;
    }

    public Event onInstallEvent(final AppInfo appInfo) {
        Event event;
        boolean installReported = Storage.getInstallReported(context);
        boolean installAttributed = Storage.getInstallAttributed(context);
        // A click id selects the attributed path. Example: after an organic install was queued
        // (reported true, attributed false), a referrer with a click id still queues an attributed
        // install, because only the attributed flag is checked here.
        if (appInfo.referrer.hasClickId()) {
            event = new AttributedInstallEvent(appInfo);
            if (!installAttributed) {
                storeEvent(context, event);
            } else {
                InternalLogger.d("onInstallEvent ignored: install attributed");
                // An ignored event is returned to the caller but is never written to the queue.
                event.setState(Event.State.IGNORED);
            }
        } else {
            event = new OrganicInstallEvent(appInfo);
            if (!installReported) {
                storeEvent(context, event);
            } else {
                InternalLogger.d("onInstallEvent ignored: install reported");
                event.setState(Event.State.IGNORED);
            }
        }

        return event;
    }

    /**
     * synchronized so that two sends on this processor cannot both send the same IN_QUEUE events.
     */
    public synchronized DorviviaResult sendEvents() {
        ArrayList<Event> eventsList = Storage.getStoredEvents(context);

        DorviviaResult result;

        // Storage returns an empty list for a missing or unreadable file, so both cases end here.
        if (eventsList.size() == 0) {
            result = DorviviaResult.cancelled("Nothing to send.", DorviviaStateReport.fromContext(context));
        } else {
            if (!ConnectionChecker.checkConnection(context)) {
                result = DorviviaResult.cancelled("No internet connection", DorviviaStateReport.fromContext(context));
            } else {
                result = sendEventList(context, eventsList, backend);
            }
        }

        return result;
    }

    private DorviviaResult sendEventList(Context context, ArrayList<Event> events, DorviviaBackend backend) {
        DorviviaResult result;
        try {
            for (Event event : events) {
                if (event.getState() == Event.State.IN_QUEUE) {
                    try {
                        backend.sendEvent(event);
                        event.setState(Event.State.SENT);
                    } catch (BackendException e) {
                        InternalLogger.e(e, "Exception thrown while sending event");
                    }
                }
            }
            // Writing the list back is what persists the SENT states; without it every event would
            // be resent on the next call.
            Storage.setStoredEvents(context, events);
            result = DorviviaResult.done("Events sent", new DorviviaStateReport(Storage.getInstallReported(context), Storage.getInstallAttributed(context), Storage.getStoredEvents(context)));
        } catch (Exception ex) {
            // Any exception other than BackendException ends the loop before the write-back,
            // leaving the file as it was read.
            result = DorviviaResult.error("Error while processing event queue", DorviviaStateReport.fromContext(context), ex);
        }
        return result;
    }

    private ArrayList<Event> storeEvent(Context context, Event event) {
        InternalLogger.d("Event emitted: " + event);
        event.setState(Event.State.IN_QUEUE);
        ArrayList<Event> events = Storage.addEventToQueue(event, context);
        // An attributed install sets both flags, so no organic install is queued after it.
        if (event instanceof AttributedInstallEvent) {
            Storage.setInstallAttributed(context, true);
            Storage.setInstallReported(context, true);
        } else if (event instanceof OrganicInstallEvent) {
            Storage.setInstallReported(context, true);
        }
        return events;
    }


}
