/*
 * Public rewarded-video handle that wraps one AdInstance and forwards listener setup, validity,
 * price, extra info, display and bid notifications to it. Once dispose clears the reference, every
 * method becomes a no-op or returns an empty or zero value.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.TapRewardVideoAd;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class RewardVideoAdImpl implements TapRewardVideoAd {

    /**
     * Makes dispose run its body only once across threads.
     */
    public final AtomicBoolean disposed = new AtomicBoolean(false);
    /** When dispose runs, release the underlying ad instance resources and clear the reference. */
    public final AtomicReference<AdInstance> adRef;

    public RewardVideoAdImpl(AdInstance ad) {
        this.adRef = new AtomicReference<>(ad);
    }

    @Override
    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        AdInstance ad = adRef.get();
        if (ad != null) {
            // Stores both the listener and this handle on the instance; after dispose nothing is
            // stored.
            ad.rewardListener = listener;
            ad.rewardAd = this;
        }
    }

    @Override
    public boolean isValid() {
        AdInstance ad = adRef.get();
        return ad != null && ad.isValid();
    }

    @Override
    public long getPrice() {
        AdInstance ad = adRef.get();
        // Zero after dispose.
        return ad != null ? ad.price : 0L;
    }

    @Override
    public Map getMediaExtraInfo() {
        AdInstance ad = adRef.get();
        if (ad != null) {
            // Copied under the map's own lock so callers get a snapshot.
            synchronized (ad.mediaExtraInfo) {
                return new HashMap<>(ad.mediaExtraInfo);
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public void showRewardVideoAd(Activity activity) {
        AdInstance ad = adRef.get();
        if (ad == null) {
            return;
        }

        // A show result of 3 is reported as a video error; other results produce no callback here.
        if (ad.show(activity) == 3) {
            RewardAdInteractionListener listener = ad.rewardListener;
            if (listener != null) {
                listener.onVideoError(this);
            }
        }
    }

    @Override
    public void sendWinNotification(Map extra) {
        AdInstance ad = adRef.get();
        if (ad != null) {
            // The boolean selects win (true) or loss (false) reporting.
            ad.sendBidNotification(extra, true);
        }
    }

    @Override
    public void sendLossNotification(Map extra) {
        AdInstance ad = adRef.get();
        if (ad != null) {
            ad.sendBidNotification(extra, false);
        }
    }

    @Override
    public void dispose() {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }

        // getAndSet hands the instance to exactly one caller and makes other methods see null from
        // now on.
        AdInstance ad = adRef.getAndSet(null);
        if (ad != null) {
            ad.destroy();
        }
    }
}
