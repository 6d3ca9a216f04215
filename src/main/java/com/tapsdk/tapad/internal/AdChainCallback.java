package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.constants.ErrorCodeEnum;

public final class AdChainCallback implements AdLoadCallback {

    public final AdInstance parent;
    public final AdInstance child;

    public AdChainCallback(AdInstance parent, AdInstance child) {
        this.parent = parent;
        this.child = child;
    }

    @Override
    public void onAdLoaded(AdInstance loadedAd) {
        parent.onBidLoaded(child, loadedAd);
    }

    @Override
    public void onError(Exception error) {
        // Errors from a bid that parent no longer treats as active are ignored. Otherwise child is
        // destroyed before parent finishes with failure.
        if (!parent.isActiveBid(child)) {
            return;
        }
        child.destroy();
        parent.finishLoad(false, AdInstance.errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                AdInstance.errorMessage(error));
    }
}
