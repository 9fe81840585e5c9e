/*
 * Drives the public Main entry points end to end under Robolectric, posting to the URL given by
 * the tracker.url system property. It delivers an install-referrer broadcast carrying a click id,
 * then reports an install and a conversion. It then polls the stored state until both events are
 * sent and prints the report. The referrer is delivered and the main looper idled before either
 * report, so the click id is already stored when the install is reported.
 */
package com.dorvivia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.alraro.dorvivia.Main;
import com.dorvivia.sdk.internal.DorviviaInternal;
import com.dorvivia.sdk.internal.backend.DorviviaBackend;
import com.dorvivia.sdk.internal.model.events.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, run under Robolectric against the tracker stand-in in stubs/:
 * mvn -q test -Dtest=ExampleApp -Dtracker.url=http://127.0.0.1:8765/postback
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        // The instance is not kept; only the act of constructing it over this backend matters to
        // the run.
        new Dorvivia(new DorviviaInternal(new DorviviaBackend(System.getProperty("tracker.url"))));
        // Sends Robolectric's captured log output to stdout, so the DEBUG messages enabled below
        // appear in the run's output.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        Main.SetLogLevel(Log.DEBUG);
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER");
        referrer.putExtra("referrer", "utm_source=example&dorviviaClickId=click-42");
        context.sendBroadcast(referrer);
        // Under Robolectric the broadcast is only queued on the main looper; idling it delivers
        // the broadcast to the receiver before ReportInstall runs.
        shadowOf(Looper.getMainLooper()).idle();

        Main.ReportInstall(context);
        Main.ReportConversion(context, "1.25");

        DorviviaStateReport report = DorviviaStateReport.fromContext(context);
        // Rereads the state at most 100 times, 100 ms apart (about 10 seconds), because the events
        // are sent off the test thread.
        for (int i = 0; i < 100 && !allSent(report); i++) {
            Thread.sleep(100);
            report = DorviviaStateReport.fromContext(context);
        }
        System.out.println("installReported=" + report.installReported + " installAttributed=" + report.installAttributed);
        for (Event event : report.storedEvents) {
            System.out.println(event);
        }
        assertTrue(allSent(report));
    }

    private static boolean allSent(DorviviaStateReport report) {
        int sent = 0;
        for (Event event : report.storedEvents) {
            if (event.getState() == Event.State.SENT) sent++;
        }
        // True only when exactly two events are stored and both are SENT; a third stored event, or
        // one still queued, keeps this false.
        return sent == 2 && sent == report.storedEvents.size();
    }
}
