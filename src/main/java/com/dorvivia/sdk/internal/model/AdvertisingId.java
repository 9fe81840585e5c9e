package com.dorvivia.sdk.internal.model;

/**
 * Represents an advertising id and whether the user
 * limits ad tracking
 */
public class AdvertisingId {

    /**
     * Represents an empty {@link AdvertisingId}
     */
    public static final AdvertisingId EMPTY = new AdvertisingId();

    /**
     * actual advertising id
     */
    public final String advertisingId;

    /**
     * whether limit ad tracking is enabled
     */
    public final boolean limitAdTrackingEnabled;

    /**
     * whether this advertising id is empty
     */
    private final boolean empty;

    /**
     * Rejects null or empty ids so that an empty id only ever comes from EMPTY.
     */
    public AdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {

        if (advertisingId == null || advertisingId.length() == 0) {
            throw new IllegalArgumentException("advertisingId should not be empty");
        }

        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        this.advertisingId = advertisingId;
        this.empty = false;
    }

    /**
     * Only used for EMPTY; isEmpty() relies on this flag rather than on the id string.
     */
    private AdvertisingId() {
        this.advertisingId = "";
        this.limitAdTrackingEnabled = false;
        this.empty = true;
    }

    @Override
    public String toString() {
        return "AdvertisingId{"
                + "advertisingId='" + advertisingId + '\''
                + ", enabled=" + limitAdTrackingEnabled
                + '}';
    }

    /**
     *
     * @return true if empty false if not
     */
    public boolean isEmpty() {
        return empty;
    }
}
