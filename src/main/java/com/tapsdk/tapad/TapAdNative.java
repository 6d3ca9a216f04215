/*
 * Declares one load call per ad format, each taking an AdRequest and a listener for that format.
 * Every listener extends CommonListener, so a failure in any format arrives the same way, as
 * onError with a code and a message, while success arrives through the format's own callback.
 */
package com.tapsdk.tapad;

import java.util.List;

/** Loads ads for one context; each listener hears exactly one load result or one error. */
public interface TapAdNative {
    void loadRewardVideoAd(AdRequest request, RewardVideoAdListener listener);

    void loadInterstitialAd(AdRequest request, InterstitialAdListener listener);

    void loadBannerAd(AdRequest request, BannerAdListener listener);

    void loadSplashAd(AdRequest request, SplashAdListener listener);

    void loadFeedAd(AdRequest request, FeedAdListener listener);

    void dispose();

    interface CommonListener {
        void onError(int code, String message);
    }

    interface RewardVideoAdListener extends CommonListener {
        void onRewardVideoAdLoad(TapRewardVideoAd ad);

        /**
         * A second success signal beside onRewardVideoAdLoad, carrying the same ad type.
         */
        void onRewardVideoCached(TapRewardVideoAd ad);
    }

    interface InterstitialAdListener extends CommonListener {
        void onInterstitialAdLoad(TapInterstitialAd ad);
    }

    interface BannerAdListener extends CommonListener {
        void onBannerAdLoad(TapBannerAd ad);
    }

    interface SplashAdListener extends CommonListener {
        void onSplashAdLoad(TapSplashAd ad);
    }

    interface FeedAdListener extends CommonListener {
        void onFeedAdLoad(List ads);
    }
}
