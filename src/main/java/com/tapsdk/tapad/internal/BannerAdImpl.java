package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.TapBannerAd;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class BannerAdImpl implements TapBannerAd, View.OnAttachStateChangeListener {

    /** Guards dispose so the instance is destroyed at most once. */
    public final AtomicBoolean disposed = new AtomicBoolean(false);
    public final AtomicReference<AdInstance> adRef;
    /** Core presents into this view once it is attached to a window. */
    public final FrameLayout bannerView;

    public BannerAdImpl(AdInstance ad, Context context) {
        this.adRef = new AtomicReference<>(ad);
        this.bannerView = new FrameLayout(context);
        bannerView.addOnAttachStateChangeListener(this);
    }

    @Override
    public void setBannerInteractionListener(BannerInteractionListener listener) {
        AdInstance ad = adRef.get();
        if (ad != null) ad.bannerListener = listener;
    }

    @Override
    public boolean isValid() {
        AdInstance ad = adRef.get();
        return ad != null && ad.isValid();
    }

    @Override
    public View getBannerView() {
        return bannerView;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        AdInstance ad = adRef.get();
        // present() runs once per ad, so a later re-attach keeps the first presentation.
        if (ad != null && !ad.presenting) {
            Context context = v.getContext();
            ad.present(context instanceof Activity ? (Activity) context : null, bannerView);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
    }

    @Override
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) return;
        AdInstance ad = adRef.getAndSet(null);
        if (ad != null) ad.destroy();
    }
}
