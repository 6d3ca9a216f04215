/*
 * A loaded interstitial that can be checked, shown over an activity and disposed; its listener
 * hears show, click, valid-show, close and error events.
 */
package com.tapsdk.tapad;

import android.app.Activity;

public interface TapInterstitialAd {
    void setInteractionListener(InterstitialAdInteractionListener listener);

    boolean isValid();

    void show(Activity activity);

    void dispose();

    interface InterstitialAdInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdValidShow();

        void onAdClose();

        void onAdError();
    }
}
