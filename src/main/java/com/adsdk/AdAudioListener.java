/*
 * Declares seven no-argument callbacks for audio ad lifecycle events, from loading to finishing.
 */
package com.adsdk;

public interface AdAudioListener {
    void onAdLoaded();
    void onAdFailed();
    void onAdCached();
    void onAdClicked();
    void onAdClosed();
    void onAdProgress();
    void onAdFinished();
}
