package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.constants.ErrorCodeEnum;

public final class AdChainCallback implements AdLoadCallback {

    public final AdInstance first;
    public final AdInstance second;

    public AdChainCallback(AdInstance first, AdInstance second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void onAdLoaded(AdInstance loadedFirst) {
        first.onBidLoaded(second, loadedFirst);
    }

    @Override
    public void onError(Exception error) {
        // Errors from a bid that first no longer treats as active are ignored. Otherwise second is
        // destroyed before first finishes with failure.
        if (!first.isActiveBid(second)) {
            return;
        }
        second.destroy();
        first.finishLoad(false, AdInstance.errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                AdInstance.errorMessage(error));
    }
}
