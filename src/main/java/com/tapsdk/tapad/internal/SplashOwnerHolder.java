package com.tapsdk.tapad.internal;

/** Links the image fallback back to its splash owner. */
public final class SplashOwnerHolder {
    /**
     * Strong reference to the owner, handed to SplashFallback when the fallback starts.
     */
    public final SplashAd owner;

    public SplashOwnerHolder(SplashAd owner) {
        this.owner = owner;
    }
}
