/*
 * Serializable description of the host app that is attached to events: the API key from manifest
 * meta-data, package name, target SDK and app label, plus the install id and referrer kept in
 * Storage. fromContext gathers all of these with fresh PackageManager and SharedPreferences reads
 * on every call. Equality and hashing use only the key, package name, target SDK and label, so two
 * instances that differ only in install id or referrer compare equal.
 */
package com.dorvivia.sdk.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dorvivia.sdk.internal.model.Referrer;

import java.io.Serializable;

public class AppInfo implements Serializable {
    public final String apiKey;
    public final String packageName;
    public final int targetSdkVersion;
    public final String appName;
    public final String installId;
    public final Referrer referrer;

    public static final String META_API_KEY = "com.dorvivia.sdk.key";

    /**
     * apiKey is null when the manifest meta-data lacks com.dorvivia.sdk.key; installId is null until
     * one is set in Storage.
     */
    public static AppInfo fromContext(Context context) {
        ApplicationInfo ownInfo = getOwnInfo(context);
        String apiKey = getApiKey(ownInfo);

        return new AppInfo(apiKey,
                ownInfo.packageName,
                ownInfo.targetSdkVersion,
                context.getPackageManager().getApplicationLabel(ownInfo).toString(),
                Storage.getInstallId(context),
                Storage.getReferrer(context));
    }

    private static ApplicationInfo getOwnInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            return packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package cannot be found, the checked exception is rethrown
            // unchecked, so fromContext and hasApiKey throw instead of returning.
            throw new RuntimeException(e);
        }
    }

    private static String getApiKey(ApplicationInfo ai) {
        String apiKey = null;
        Bundle meta = ai.metaData;
        // metaData is null when the manifest declares no meta-data at all. Bundle.getString still
        // returns null if the key holds a value that is not a string.
        if (meta != null && meta.containsKey(META_API_KEY)) {
            apiKey = meta.getString(META_API_KEY);
        }
        return apiKey;
    }

    public static boolean hasApiKey(Context context) {
        ApplicationInfo ownInfo = getOwnInfo(context);
        // This tests only that the key exists, not its type or its value.
        return ownInfo.metaData != null && ownInfo.metaData.containsKey(META_API_KEY);
    }

    public AppInfo(String apiKey, String packageName, int targetSdkVersion, String appName, String installId, Referrer referrer) {
        this.apiKey = apiKey;
        this.packageName = packageName;
        this.targetSdkVersion = targetSdkVersion;
        this.appName = appName;
        this.installId = installId;
        this.referrer = referrer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppInfo that = (AppInfo) o;

        // Each clause is a null-safe comparison that holds when both fields are null or both are
        // equal.
        return targetSdkVersion == that.targetSdkVersion &&
                !(apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) &&
                !(appName != null ? !appName.equals(that.appName) : that.appName != null) &&
                !(packageName != null ? !packageName.equals(that.packageName) : that.packageName != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the equals and hashCode
        // contract.
        int result = 0;
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + targetSdkVersion;
        result = 31 * result + (appName != null ? appName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes installId and referrer.
        return "AppInfo{" +
                "apiKey='" + apiKey + '\'' +
                ", packageName='" + packageName + '\'' +
                ", targetSdkVersion=" + targetSdkVersion +
                ", appName='" + appName + '\'' +
                ", installId='" + installId + '\'' +
                ", referrer=" + referrer +
                '}';
    }
}
