package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.TapBannerAd;

public final class BannerAdImpl extends AdHandle implements TapBannerAd, View.OnAttachStateChangeListener {

    /** Core presents into this view once it is attached to a window. */
    public final FrameLayout bannerView;

    public BannerAdImpl(AdInstance ad, Context context) {
        super(ad);
        this.bannerView = new FrameLayout(context);
        bannerView.addOnAttachStateChangeListener(this);
    }

    @Override
    public void setBannerInteractionListener(BannerInteractionListener listener) {
        AdInstance ad = adRef.get();
        if (ad != null) ad.bannerListener = listener;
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
}
