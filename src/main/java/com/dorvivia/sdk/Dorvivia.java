package com.dorvivia.sdk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvivia.sdk.internal.InternalLogger;
import com.dorvivia.sdk.internal.DorviviaInternal;
import com.dorvivia.sdk.internal.backend.DorviviaBackend;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the main Dorvivia API
 * You can use install and conversion methods
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Dorvivia {
    // Shared by every static call; the package-private constructor below replaces it, so a new
    // Dorvivia object swaps the instance for all callers.
    private static DorviviaInternal instance = new DorviviaInternal(new DorviviaBackend("https://tracker.example/postback"));


    /**
     * Sends initial install report for first app run
     */
    public static void reportInstall(Context context) {
        // checkManifest returns true when reporting must stop, so true here means misconfigured.
        if (checkManifest(context)) throw new RuntimeException("SDK not configured. Check log for details");
        instance.sendInstallEvent(context, true);
    }

    /**
     * Sends conversion report and automatically run initial install report for first app run
     *
     * @param payout Expected payment for event
     */
    public static void reportConversion(Context context, BigDecimal payout) {
        if (checkManifest(context)) throw new RuntimeException("SDK not configured. Check log for details");
        // Passing false lets the install be reported before the conversion, so a conversion on
        // first run also yields an install event.
        instance.sendInstallEvent(context, false);
        instance.sendConversionEvent(context, payout);
    }

    /**
     * Call this method from your ReferrerReceiver
     *
     * @param intent received referrer broadcast
     */
    public static void onReferrerReceived(Context context, Intent intent) {
        instance.storeReferrer(context, intent);
    }

    /**
     * Set the minimum level of log messages should we see in the logcat. A simple call in your
     * Application class.
     */
    public static void setLogLevel(int logLevel) {
        InternalLogger.setMinLogLevel(logLevel);
    }

    // Returns true to cancel: missing INTERNET, no Dorvivia receiver, both receivers, or unknown
    // package. A missing ACCESS_NETWORK_STATE only warns.
    private static boolean checkManifest(Context context) {
        boolean cancel = false;
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            boolean internetPermission = manager.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED;
            if (!internetPermission) {
                InternalLogger.e("App has no INTERNET access permission. Add android.permission.INTERNET to your manifest.");
                cancel = true;
            }
            boolean networkStatePermission = manager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName) == PackageManager.PERMISSION_GRANTED;
            if (!networkStatePermission) {
                InternalLogger.w("App has no ACCESS_NETWORK_STATE permission. Add android.permission.ACCESS_NETWORK_STATE to your manifest.");
            }

            Set<String> receiverNames = new HashSet<String>();
            PackageInfo packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            boolean dorviviaReceiverIncluded = false;
            boolean forwardingDorviviaReceiverIncluded = false;
            // A manifest with no receivers leaves both flags false and so cancels.
            if (packageInfo.receivers != null) {
                for (ActivityInfo info : packageInfo.receivers) {
                    receiverNames.add(info.name);
                }
                dorviviaReceiverIncluded = receiverNames.contains(DorviviaBroadcastReceiver.class.getName());
                forwardingDorviviaReceiverIncluded = receiverNames.contains(DorviviaForwardingBroadcastReceiver.class.getName());
            }
            if (!dorviviaReceiverIncluded && !forwardingDorviviaReceiverIncluded) {
                InternalLogger.e("You have to include one: DorviviaBroadcastReceiver or DorviviaForwardingBroadcastReceiver in your manifest using <receiver> tag.");
                cancel = true;
            } else if (dorviviaReceiverIncluded && forwardingDorviviaReceiverIncluded) {
                InternalLogger.e("You should include only one dorvivia broadcast receiver. Remove additional one.");
                cancel = true;
            } else if (receiverNames.size() > 1 && !forwardingDorviviaReceiverIncluded) {
                InternalLogger.e("To ensure proper behaviour of all broadcast receivers use DorviviaForwardingBroadcastReceiver.");
            }
        } catch (PackageManager.NameNotFoundException e) {
            InternalLogger.e(e, "Package name not found");
            cancel = true;
        }
        return cancel;
    }

    // Replaces the static instance used by every static method, not a per-object one.
    Dorvivia(DorviviaInternal dorviviaInternal) {
        instance = dorviviaInternal;
    }
}
