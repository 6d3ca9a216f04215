/*
 * Turns AdInstance load results into rewarded-video listener calls. A success wraps the loaded
 * instance in a new RewardVideoAdImpl and reports it as both loaded and cached; an error is
 * converted to a code and message.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;

public final class RewardVideoLoadCallback implements AdLoadCallback {

    public final AdInstance ad;
    public final TapAdNative.RewardVideoAdListener listener;

    public RewardVideoLoadCallback(AdInstance ad, TapAdNative.RewardVideoAdListener listener) {
        this.ad = ad;
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(AdInstance loadedAd) {
        // Without a listener no handle is created and ad.rewardAd stays unchanged.
        if (listener == null) {
            return;
        }

        // Load and cache are reported together on a handle wrapping the loaded instance.
        RewardVideoAdImpl rewardAd = new RewardVideoAdImpl(loadedAd);
        // Stored on the requesting instance, which may differ from loadedAd.
        ad.rewardAd = rewardAd;
        listener.onRewardVideoAdLoad(rewardAd);
        listener.onRewardVideoCached(rewardAd);
    }

    @Override
    public void onError(Exception error) {
        // The code falls back to INTERNAL_ERROR when the exception carries none.
        if (listener != null) {
            listener.onError(
                    AdInstance.errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                    AdInstance.errorMessage(error));
        }
    }
}
