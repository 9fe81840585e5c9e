/*
 * Runs the reporting flow against an in-process HTTP server on a free loopback port. The server
 * records each /postback query and answers with a status the test can change. Each test points a
 * fresh DorviviaInternal at that server. It then checks the queries that arrived, the events that
 * were stored and their SENT or IN_QUEUE state. The cases cover attributed and organic installs,
 * install before conversion, a payout that is not a number, failing manifest checks, a retry after
 * a server error, and a referrer that arrives while an install waits. Because sending happens on
 * other threads, the helpers block on the request queue or poll DorviviaStateReport, with an
 * 8-second limit.
 */
package com.dorvivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.alraro.dorvivia.Main;
import com.dorvivia.sdk.internal.DorviviaInternal;
import com.dorvivia.sdk.internal.InternalLogger;
import com.dorvivia.sdk.internal.Storage;
import com.dorvivia.sdk.internal.backend.DorviviaBackend;
import com.dorvivia.sdk.internal.model.events.AttributedInstallEvent;
import com.dorvivia.sdk.internal.model.events.Event;
import com.dorvivia.sdk.internal.model.events.OrganicInstallEvent;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the raw query strings in arrival order; the server thread adds to it and the test
     * thread waits on it.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /**
     * Written by the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile int status = 200;
    private HttpServer tracker;
    private DorviviaInternal internal;

    @Before
    public void startTracker() throws Exception {
        // Port 0 lets the system pick a free port; the port actually bound is read back when the
        // backend URL is built.
        tracker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tracker.createContext("/postback", exchange -> {
            requests.add(exchange.getRequestURI().getRawQuery());
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        tracker.start();
        internal = new DorviviaInternal(new DorviviaBackend("http://127.0.0.1:" + tracker.getAddress().getPort() + "/postback"));
        new Dorvivia(internal);
    }

    @After
    public void stopTracker() {
        // Stops at once without a grace delay; each test starts its own server in startTracker.
        tracker.stop(0);
    }

    private void broadcastClickId(String clickId) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "dorviviaClickId=" + clickId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextRequest() throws InterruptedException {
        // Waits at most 8 seconds; a null result means nothing arrived, and it is turned into an
        // assertion failure.
        String query = requests.poll(8, TimeUnit.SECONDS);
        assertNotNull("no request reached the tracker", query);
        return query;
    }

    private DorviviaStateReport awaitSent(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        DorviviaStateReport report;
        do {
            report = DorviviaStateReport.fromContext(context);
            int sent = 0;
            for (Event event : report.storedEvents) {
                if (event.getState() == Event.State.SENT) sent++;
            }
            // Returns only when the SENT count equals count exactly; a higher count keeps looping
            // until the deadline throws.
            if (sent == count) return report;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("events not sent: " + report.storedEvents);
    }

    @Test
    public void reportInstallSendsAttributedInstall() throws Exception {
        // Sets the app label, so the appName copied into the stored event can be checked
        // afterward.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.nonLocalizedLabel = "Example App";
        broadcastClickId("c1");
        Main.ReportInstall(context);

        String query = nextRequest();
        // Expects the click id, then a 36-character txid made of hex digits and dashes, then
        // type=install.
        assertTrue(query, query.matches("cid=c1&txid=[-0-9a-f]{36}&type=install"));
        DorviviaStateReport report = awaitSent(1);
        assertTrue(report.installReported);
        assertTrue(report.installAttributed);
        assertEquals("Example App", report.storedEvents.get(0).appInfo.appName);
    }

    @Test
    public void reportConversionReportsInstallThenPayout() throws Exception {
        broadcastClickId("c2");
        // The conversion is reported without a prior ReportInstall; the test expects the install
        // request first and the payout request second.
        Main.ReportConversion(context, "1.25");

        assertTrue(nextRequest().endsWith("&type=install"));
        String query = nextRequest();
        assertTrue(query, query.matches("cid=c2&txid=[-0-9a-f]{36}&payout=1.25"));
        assertEquals(2, awaitSent(2).storedEvents.size());
    }

    @Test
    public void payoutThatIsNotANumberThrowsAndQueuesNothing() {
        try {
            // "one" is not a number, so NumberFormatException reaches the caller and no event is
            // stored.
            Main.ReportConversion(context, "one");
            fail();
        } catch (NumberFormatException expected) {
        }
        assertTrue(Storage.getStoredEvents(context).isEmpty());
    }

    @Test
    public void failingManifestCheckThrowsAndSendsNothing() {
        broadcastClickId("c3");
        // The requested permissions are replaced with a list that lacks INTERNET, so the
        // configuration check fails.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.ACCESS_NETWORK_STATE};
        assertReportThrows();

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.INTERNET};
        // With INTERNET restored, adding the forwarding receiver component still makes the check
        // fail.
        shadowOf(context.getPackageManager()).addReceiverIfNotPresent(new ComponentName(context, DorviviaForwardingBroadcastReceiver.class));
        assertReportThrows();

        // A failed check leaves no stored event, no install id and no request.
        assertTrue(Storage.getStoredEvents(context).isEmpty());
        assertNull(Storage.getInstallId(context));
        assertTrue(requests.isEmpty());
    }

    private void assertReportThrows() {
        try {
            Main.ReportInstall(context);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("SDK not configured. Check log for details", expected.getMessage());
        }
    }

    @Test
    public void organicInstallIsSentOnceWithoutRequestAndAttributedMayFollow() throws Exception {
        // Without a stored referrer, the install is stored as an OrganicInstallEvent marked SENT,
        // yet the tracker receives no request.
        DorviviaStateReport report = internal.sendInstallEvent(context, false).get(8, TimeUnit.SECONDS).stateReport;
        assertTrue(report.installReported);
        assertFalse(report.installAttributed);
        assertEquals(1, report.storedEvents.size());
        assertTrue(report.storedEvents.get(0) instanceof OrganicInstallEvent);
        assertEquals(Event.State.SENT, report.storedEvents.get(0).getState());

        // A second call stores nothing new.
        DorviviaResult again = internal.sendInstallEvent(context, false).get(8, TimeUnit.SECONDS);
        assertEquals(1, again.stateReport.storedEvents.size());
        assertTrue(requests.isEmpty());

        // Once a referrer arrives, the next call appends an AttributedInstallEvent at index 1 and
        // sends its click id.
        broadcastClickId("late");
        List<Event> events = internal.sendInstallEvent(context, false).get(8, TimeUnit.SECONDS).stateReport.storedEvents;
        assertTrue(events.get(1) instanceof AttributedInstallEvent);
        assertTrue(nextRequest().startsWith("cid=late&"));
    }

    @Test
    public void failedSendStaysQueuedAndNextReportSendsIt() throws Exception {
        broadcastClickId("c4");
        // With a 500 answer the request still reaches the tracker, but the event stays IN_QUEUE.
        status = 500;
        Event failed = internal.sendInstallEvent(context, false).get(8, TimeUnit.SECONDS).stateReport.storedEvents.get(0);
        assertEquals(Event.State.IN_QUEUE, failed.getState());
        String first = nextRequest();

        status = 204;
        // The next report resends the same event at index 0 with an identical query and marks it
        // SENT after the 204.
        Event retried = internal.sendInstallEvent(context, false).get(8, TimeUnit.SECONDS).stateReport.storedEvents.get(0);
        assertEquals(Event.State.SENT, retried.getState());
        assertEquals(first, nextRequest());
    }

    @Test
    public void referrerArrivingDuringWaitAttributesInstall() throws Exception {
        // Lowers the level to DEBUG so the wait message that waiting() scans for is not filtered
        // out.
        Main.SetLogLevel(Log.DEBUG);
        Main.ReportInstall(context);

        long end = System.currentTimeMillis() + 8000;
        // Broadcasts the referrer only after the log shows that the install is waiting; the
        // install is then sent with cid=delayed and counted as attributed.
        while (!waiting()) {
            assertTrue("install did not wait for the referrer", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        broadcastClickId("delayed");

        assertTrue(nextRequest().startsWith("cid=delayed&"));
        assertTrue(awaitSent(1).installAttributed);
    }

    private static boolean waiting() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InternalLogger.TAG)) {
            if (item.msg.equals("Waiting for delayed referrer...")) return true;
        }
        return false;
    }
}
