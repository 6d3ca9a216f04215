package com.tapsdk.tapad;

import android.view.View;

public interface TapBannerAd {
    void setBannerInteractionListener(BannerInteractionListener listener);

    boolean isValid();

    /** The container the ad is presented into once it is attached to a window. */
    View getBannerView();

    void dispose();

    interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdValidShow();

        void onAdClose();
    }
}
