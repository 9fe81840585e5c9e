/*
 * Exercises the install-referrer receivers, through real Robolectric broadcasts and through direct
 * onReceive calls. It checks which click id Storage keeps, that the forwarding receiver also calls
 * other receivers registered for the same action, and how a percent-encoded referrer is decoded.
 * It also checks that the SDK log level filters messages. The broadcast helper idles the main
 * looper after sending, so delivery has finished before any assertion reads Storage.
 */
package com.dorvivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import com.alraro.dorvivia.Main;
import com.dorvivia.sdk.internal.InternalLogger;
import com.dorvivia.sdk.internal.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts its onReceive calls in a static field, which the forwarding test resets to zero
     * before using it.
     */
    public static class CountingReceiver extends BroadcastReceiver {
        static int calls;

        @Override
        public void onReceive(Context context, Intent intent) {
            calls++;
        }
    }

    private void broadcast(String action, String referrer) {
        Intent intent = new Intent(action);
        intent.putExtra("referrer", referrer);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manifestReceiverStoresBroadcastReferrer() {
        // Guards that the app context carries this package name before relying on the receiver
        // declared for it.
        assertEquals("com.alraro.dorvivia", context.getPackageName());
        broadcast(INSTALL_REFERRER, "utm_source=ads&dorviviaClickId=abc");
        assertEquals("abc", Storage.getReferrer(context).getClickId());
    }

    @Test
    public void forwardingReceiverStoresAndCallsEachOtherReceiverOnce() {
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        // Registers both components for INSTALL_REFERRER in the shadow package manager, so the
        // forwarding receiver has another receiver to find.
        for (Class<?> receiver : new Class<?>[]{DorviviaForwardingBroadcastReceiver.class, CountingReceiver.class}) {
            ComponentName name = new ComponentName(context, receiver);
            packageManager.addReceiverIfNotPresent(name);
            packageManager.addIntentFilterForReceiver(name, new IntentFilter(INSTALL_REFERRER));
        }
        CountingReceiver.calls = 0;
        Intent intent = new Intent(INSTALL_REFERRER).putExtra("referrer", "dorviviaClickId=fwd");

        new DorviviaForwardingBroadcastReceiver().onReceive(context, intent);

        assertEquals("fwd", Storage.getReferrer(context).getClickId());
        // A count of 1 shows CountingReceiver ran once, even though the forwarding receiver is
        // registered for the same action too.
        assertEquals(1, CountingReceiver.calls);
    }

    @Test
    public void referrerWithoutClickIdOrUnderOtherActionKeepsStoredOne() {
        broadcast(INSTALL_REFERRER, "utm_source=ads");
        assertFalse(Storage.getReferrer(context).hasClickId());

        // Once "first" is stored, the later referrers leave it in place: one without a click id,
        // one with a different click id, and one under another action.
        broadcast(INSTALL_REFERRER, "dorviviaClickId=first");
        broadcast(INSTALL_REFERRER, "utm_source=ads");
        broadcast(INSTALL_REFERRER, "dorviviaClickId=second&utm_content=50%off");
        new DorviviaBroadcastReceiver().onReceive(context,
                new Intent("com.example.OTHER").putExtra("referrer", "dorviviaClickId=other"));
        assertEquals("first", Storage.getReferrer(context).getClickId());
    }

    @Test
    public void encodedReferrerIsDecodedOnce() {
        // The whole string is decoded, so %3D becomes '=' and "dorviviaClickId=abc" yields "abc".
        broadcast(INSTALL_REFERRER, "dorviviaClickId%3Dabc");
        assertEquals("abc", Storage.getReferrer(context).getClickId());

        // Decoding happens only once: %2525 becomes %25 and is not decoded further to %.
        broadcast(INSTALL_REFERRER, "dorviviaClickId%3Dab%2525");
        assertEquals("ab%25", Storage.getReferrer(context).getClickId());
    }

    @Test
    public void logLevelDropsMessagesBelowIt() {
        // At INFO level, every item logged under the SDK tag must be INFO or higher, and the "Got
        // referrer string" message must still get through.
        Main.SetLogLevel(Log.INFO);
        broadcast(INSTALL_REFERRER, "dorviviaClickId=abc");

        boolean info = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(InternalLogger.TAG)) {
            assertTrue(item.msg, item.type >= Log.INFO);
            // Accumulates with |= so that a match on any item sets the flag.
            info |= item.msg.startsWith("Got referrer string");
        }
        assertTrue(info);
    }
}
