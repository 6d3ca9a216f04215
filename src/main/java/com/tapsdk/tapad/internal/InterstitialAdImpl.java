package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.TapInterstitialAd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class InterstitialAdImpl implements TapInterstitialAd {

    /** Guards dispose so the instance is destroyed at most once. */
    public final AtomicBoolean disposed = new AtomicBoolean(false);
    public final AtomicReference<AdInstance> adRef;

    public InterstitialAdImpl(AdInstance ad) {
        this.adRef = new AtomicReference<>(ad);
    }

    @Override
    public void setInteractionListener(InterstitialAdInteractionListener listener) {
        AdInstance ad = adRef.get();
        if (ad != null) ad.interstitialListener = listener;
    }

    @Override
    public boolean isValid() {
        AdInstance ad = adRef.get();
        return ad != null && ad.isValid();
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

    @Override
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) return;
        AdInstance ad = adRef.getAndSet(null);
        if (ad != null) ad.destroy();
    }
}
