/*
 * Schedules install and conversion tracking on a background executor and saves install referrers
 * delivered by broadcast. storeReferrer parses the broadcast intent and keeps the referrer in
 * Storage only when it has a click id. sendInstallEvent makes sure a persistent install id exists,
 * may wait for that stored referrer, then hands an install event to EventProcessor and returns its
 * sendEvents result through a Future. Storage is the shared state that links the broadcast path to
 * the send path.
 */
package com.dorvivia.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvivia.sdk.DorviviaResult;
import com.dorvivia.sdk.internal.backend.DorviviaBackend;
import com.dorvivia.sdk.internal.model.Referrer;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DorviviaInternal {

    private static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private final DorviviaBackend dorviviaBackend;
    private final ExecutorService executor;

    /**
     * Lets the caller supply the executor that runs every send task; the public constructor
     * creates a DorviviaExecutorService instead.
     */
    DorviviaInternal(DorviviaBackend dorviviaBackend, ExecutorService executorService) {
        this.dorviviaBackend = dorviviaBackend;
        this.executor = executorService;
    }

    public DorviviaInternal(DorviviaBackend dorviviaBackend) {
        this.dorviviaBackend = dorviviaBackend;
        this.executor = new DorviviaExecutorService();
    }

    public void storeReferrer(Context context, Intent intent) {
        Referrer referrer = getReferrerFromBroadcast(intent);

        // Referrers without a click id are not written, so a referrer already in storage is left
        // as it was.
        if (referrer.hasClickId()) {
            Storage.setReferrer(context, referrer);
        }
    }

    public Future<DorviviaResult> sendInstallEvent(final Context context, final boolean waitForReferrer) {
        return executor.submit(new Callable<DorviviaResult>() {
            @Override
            public DorviviaResult call() throws Exception {
                // Runs before the event is built, so the install id already exists in storage.
                getAndSetInstallId(context);

                final Referrer referrerFromStorage = Storage.getReferrer(context);
                // Waits only when storage has no click-id referrer yet and the caller asked to
                // wait; for example, a referrer stored earlier by storeReferrer skips the wait
                // entirely.
                if (!referrerFromStorage.hasClickId() && waitForReferrer) {
                    waitForReferrer(context);
                }

                EventProcessor processor = new EventProcessor(context, dorviviaBackend);
                processor.onInstallEvent(AppInfo.fromContext(context));
                return processor.sendEvents();
            }
        });
    }

    private void waitForReferrer(Context context) {
        InternalLogger.d("Waiting for delayed referrer...");

        // A count of one means the first referrer callback releases the await.
        final CountDownLatch waitIsOver = new CountDownLatch(1);

        SharedPreferences.OnSharedPreferenceChangeListener listener = Storage.setReferrerListener(context, new Storage.OnReferrerListener() {
            @Override
            public void onReferrer(Referrer referrer) {
                InternalLogger.d("Got delayed referrer: " + referrer);
                waitIsOver.countDown();
            }
        });
        try {
            // Returns after the countdown or after ten seconds, and both outcomes continue the
            // same way.
            waitIsOver.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            InternalLogger.e(e, "Interrupted");
        }

        // Runs after a timeout, a countdown or an interruption, so the listener never stays
        // registered once the wait ends.
        Storage.unregisterReferrerListener(context, listener);
    }

    public Future<DorviviaResult> sendConversionEvent(final Context context, final BigDecimal payout) {
        return executor.submit(new Callable<DorviviaResult>() {
            @Override
            public DorviviaResult call() throws Exception {
                EventProcessor processor = new EventProcessor(context, dorviviaBackend);
                processor.onConversionEvent(payout);
                return processor.sendEvents();
            }
        });
    }

    /**
     * Returns the stored id, or generates a random UUID and persists it, so repeated install sends
     * reuse one id.
     */
    private String getAndSetInstallId(Context context) {
        String installId = Storage.getInstallId(context);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            Storage.setInstallId(context, installId);
        }
        return installId;
    }

    /**
     * Reads the "referrer" extra from the launching intent; a non-Activity context or a null
     * intent yields Referrer.fromString(null), which is EMPTY.
     */
    private Referrer getReferrerFromActivity(Context context) {
        String rawReferrer = null;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Intent intent = activity.getIntent();
            if (intent != null) {
                rawReferrer = intent.getStringExtra("referrer");
            }
        }

        return Referrer.fromString(rawReferrer);
    }

    /**
     * Parses only when the intent has a "referrer" extra and the Play install-referrer action. For
     * example, a "referrer" extra on another action is logged but gives EMPTY.
     */
    private Referrer getReferrerFromBroadcast(Intent intent) {
        Referrer referrer;

        if (intent.hasExtra("referrer")) {
            String rawReferrer = intent.getStringExtra("referrer");
            InternalLogger.i("Got referrer string: " + rawReferrer);
            if (INSTALL_REFERRER.equals(intent.getAction())) {
                referrer = Referrer.fromString(rawReferrer);
                InternalLogger.d("Referrer: " + referrer);
            } else {
                referrer = Referrer.EMPTY;
            }
        } else {
            referrer = Referrer.EMPTY;
        }

        return referrer;
    }
}
