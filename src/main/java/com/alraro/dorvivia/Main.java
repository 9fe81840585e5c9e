package com.alraro.dorvivia;

import android.content.Context;

import com.dorvivia.sdk.Dorvivia;

import java.math.BigDecimal;

/**
 * This is the main Dorvivia API
 * You can send install and conversion events
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class Main {

    /**
     * Sends conversion report and automatically run initial install report for first app run
     */
    public static void ReportConversion(Context ctx, String payout) {
        // The payout string must be a decimal number such as "1.25"; a null string throws
        // NullPointerException and anything else unparsable throws NumberFormatException before
        // any report is made.
        BigDecimal payoutBigDecimal = new BigDecimal(payout);
        Dorvivia.reportConversion(ctx, payoutBigDecimal);
    }

    /**
     * Sends initial install report for first app run
     */
    public static void ReportInstall(Context ctx) {
        // Throws RuntimeException when the manifest lacks INTERNET permission or a valid receiver
        // setup.
        Dorvivia.reportInstall(ctx);
    }

    /**
     * Set the minimum level of log messages should we see in the logcat. A simple call in your
     * Application class.
     */
    public static void SetLogLevel(int logLevel) {
        // Takes an android.util.Log level; messages below it are dropped.
        Dorvivia.setLogLevel(logLevel);
    }
}
