/*
 * Passes every broadcast it receives to Dorvivia.onReferrerReceived, which stores the referrer
 * through the shared internal instance.
 */
package com.dorvivia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DorviviaBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Dorvivia.onReferrerReceived(context, intent);
    }
}
