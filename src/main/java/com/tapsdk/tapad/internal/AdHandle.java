package com.tapsdk.tapad.internal;

import java.util.concurrent.atomic.AtomicReference;

/** What the interstitial and banner handles share: their AdInstance until dispose destroys it. */
public abstract class AdHandle {

    public final AtomicReference<AdInstance> adRef;

    AdHandle(AdInstance ad) {
        this.adRef = new AtomicReference<>(ad);
    }

    public boolean isValid() {
        AdInstance ad = adRef.get();
        return ad != null && ad.isValid();
    }

    /** Destroys the instance once; every later call on the handle finds none. */
    public void dispose() {
        AdInstance ad = adRef.getAndSet(null);
        if (ad != null) ad.destroy();
    }
}
