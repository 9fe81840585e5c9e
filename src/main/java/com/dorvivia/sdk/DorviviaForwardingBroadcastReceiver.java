/*
 * Stores the referrer from every broadcast, as the plain receiver does. For install-referrer
 * broadcasts it also hands the same intent to this app's other receivers for that action. Those
 * receivers are created by reflection with their no-argument constructor and called directly, so
 * one receiver declared in the manifest can serve several.
 */
package com.dorvivia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dorvivia.sdk.internal.InternalLogger;

import java.util.List;

public class DorviviaForwardingBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Dorvivia.onReferrerReceived(context, intent);
        String action = intent.getAction();
        // Only the install-referrer action is forwarded; any other action is stored but goes no
        // further.
        if ("com.android.vending.INSTALL_REFERRER".equals(action)) {
            callOtherBroadcastReceivers(context, intent);
        }
    }

    private void callOtherBroadcastReceivers(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // The query returns matching receivers from every package on the device, so the package
        // check below keeps only this app's own.
        List<ResolveInfo> broadcastReceivers = packageManager.queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
        String thisPackageName = context.getPackageName();
        for (ResolveInfo broadcastReceiver : broadcastReceivers) {
            boolean isSamePackage = thisPackageName.equals(broadcastReceiver.activityInfo.packageName);
            // Skipping this class itself keeps the forward from calling back into this same
            // onReceive.
            boolean isOtherReceiver = ! getClass().getName().equals(broadcastReceiver.activityInfo.name);
            if (isSamePackage && isOtherReceiver) {
                try {
                    InternalLogger.i("Calling external broadcast receiver: " + broadcastReceiver.activityInfo.name);
                    BroadcastReceiver otherReceiver = (BroadcastReceiver) Class.forName(broadcastReceiver.activityInfo.name).newInstance();
                    otherReceiver.onReceive(context, intent);
                } catch (Exception e) {
                    InternalLogger.e(e, "Exception in BroadcastReceiver: " + broadcastReceiver.activityInfo.name);
                }
            }
        }
    }
}
