/*
 * Reads the Play services advertising ID and limit-ad-tracking flag through reflection, with the
 * client class looked up by name at runtime. getAdvertisingId returns AdvertisingId.EMPTY on any
 * exception. arePlayServicesIncluded only checks that the class and its
 * getAdvertisingIdInfo(Context) method resolve, without invoking anything.
 */
package com.dorvivia.sdk.internal.utils;

import android.content.Context;

import com.dorvivia.sdk.internal.model.AdvertisingId;

import java.lang.reflect.Method;

public class ReflectiveAdvertisingId {

    public static AdvertisingId getAdvertisingId(final Context context) throws Exception {
        AdvertisingId advertisingId;
        try {
            final Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            final Method getAdInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
            // The method is static, so the receiver passed to invoke is null. The returned info
            // object is then queried reflectively for its ID and flag.
            final Object adInfo = getAdInfo.invoke(null, context);

            final Method id = adInfo.getClass().getMethod("getId");
            final String adId = (String) id.invoke(adInfo);
            final Method enabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            final Boolean isLmtEnabled = (Boolean) enabled.invoke(adInfo);

            advertisingId = new AdvertisingId(adId, isLmtEnabled);
        } catch (Exception ex) {
            // A missing class, a missing method or an exception thrown inside the call all end
            // here as EMPTY.
            advertisingId = AdvertisingId.EMPTY;
        }
        return advertisingId;
    }

    public static boolean arePlayServicesIncluded() {
        boolean areServicesIncluded;
        try {
            final Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            client.getMethod("getAdvertisingIdInfo", Context.class);
            areServicesIncluded = true;
        } catch (ClassNotFoundException | NoSuchMethodException cnfe) {
            // Only a missing class or method is caught here. Other reflection exceptions propagate
            // to the caller.
            areServicesIncluded = false;
        }

        return areServicesIncluded;
    }
}
