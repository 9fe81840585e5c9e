/*
 * Reports whether the device has a connected active network, mapping a SecurityException from the
 * connectivity query to an UNKNOWN state. checkConnection builds on getConnectionState. It logs a
 * warning when the state is UNKNOWN and counts that state as connected.
 */
package com.dorvivia.sdk.internal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorvivia.sdk.internal.InternalLogger;

public class ConnectionChecker {

    public static ConnectionState getConnectionState(final Context context) {
        ConnectionState connectionState;
        try {
            final ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network and a network that exists but is not connected both count as
            // NO_CONNECTION.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                connectionState = ConnectionState.NO_CONNECTION;
            } else {
                connectionState = ConnectionState.CONNECTED;
            }
        } catch (SecurityException se) {
            // The SecurityException is not rethrown, so callers always get a state back.
            connectionState = ConnectionState.UNKNOWN;
        }
        return connectionState;
    }

    public static boolean checkConnection(final Context context) {
        ConnectionState state = ConnectionChecker.getConnectionState(context);
        if (state == ConnectionState.UNKNOWN) {
            InternalLogger.w(
                    "Dorvivia was not able to check internet connection state. " +
                            "Add android.permission.ACCESS_NETWORK_STATE permission to your manifest."
            );
        }

        // Only NO_CONNECTION yields false, so a state that could not be read never blocks the
        // caller.
        return state == ConnectionState.CONNECTED || state == ConnectionState.UNKNOWN;
    }

    public enum ConnectionState {
        UNKNOWN, CONNECTED, NO_CONNECTION
    }
}
