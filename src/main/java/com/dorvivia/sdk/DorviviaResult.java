/*
 * Immutable outcome of a send attempt: whether it was cancelled, a message, an optional state
 * snapshot and any exception caught. The factory methods fix the combinations: cancelled sets
 * canceled, done carries no exception, and error carries one.
 */
package com.dorvivia.sdk;

public class DorviviaResult {
    public final boolean canceled;
    public final String message;
    public final DorviviaStateReport stateReport;
    public final Exception exception;

    /**
     * A cancelled result's message holds the reason; done and error results hold a status text.
     */
    public DorviviaResult(boolean canceled, String message, DorviviaStateReport stateReport, Exception exception) {
        this.canceled = canceled;
        this.message = message;
        this.stateReport = stateReport;
        this.exception = exception;
    }

    public static DorviviaResult cancelled(String reason) {
        return new DorviviaResult(true, reason, null, null);
    }

    public static DorviviaResult cancelled(String reason, DorviviaStateReport report) {
        return new DorviviaResult(true, reason, report, null);
    }

    public static DorviviaResult done(String message, DorviviaStateReport report) {
        return new DorviviaResult(false, message, report, null);
    }

    /**
     * An error result is not canceled, so callers tell it apart from done only by a non-null
     * exception.
     */
    public static DorviviaResult error(String message, DorviviaStateReport report, Exception e) {
        return new DorviviaResult(false, message, report, e);
    }
}
