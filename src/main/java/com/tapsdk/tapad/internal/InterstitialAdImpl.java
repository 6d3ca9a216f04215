/*
 * Public interstitial handle over an AdInstance held through the base class's adRef; once that
 * instance is gone, both calls do nothing. show forwards to the instance and turns a result of 3
 * into onAdError on the stored listener.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.TapInterstitialAd;

public final class InterstitialAdImpl extends AdHandle implements TapInterstitialAd {

    public InterstitialAdImpl(AdInstance ad) {
        super(ad);
    }

    @Override
    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        AdInstance ad = adRef.get();
        if (ad != null) ad.interstitialListener = listener;
    }

    @Override
    public void show(Activity activity) {
        AdInstance ad = adRef.get();
        if (ad == null) return;
        // As for rewarded video, a result of 3 is reported as an ad error.
        if (ad.show(activity) == 3) {
            InterstitialAdInteractionListener listener = ad.interstitialListener;
            if (listener != null) listener.onAdError();
        }
    }
}
