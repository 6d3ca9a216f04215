/*
 * A loaded rewarded video with a price and extra info that can be told whether it won or lost a
 * bid and then shown over an activity; every listener callback passes the ad back, so one listener
 * can serve several ads.
 */
package com.tapsdk.tapad;

import android.app.Activity;

import java.util.Map;

public interface TapRewardVideoAd {
    void setRewardAdInteractionListener(RewardAdInteractionListener listener);

    boolean isValid();

    long getPrice();

    Map getMediaExtraInfo();

    void showRewardVideoAd(Activity activity);

    void sendWinNotification(Map extra);

    void sendLossNotification(Map extra);

    void dispose();

    interface RewardAdInteractionListener {
        void onAdShow(TapRewardVideoAd ad);

        void onAdClick(TapRewardVideoAd ad);

        void onAdValidShow(TapRewardVideoAd ad);

        void onAdClose(TapRewardVideoAd ad);

        void onVideoComplete(TapRewardVideoAd ad);

        void onRewardVerify(TapRewardVideoAd ad, boolean valid, int amount, String name, int code,
                String message);

        void onSkippedVideo(TapRewardVideoAd ad);

        void onVideoError(TapRewardVideoAd ad);
    }
}
