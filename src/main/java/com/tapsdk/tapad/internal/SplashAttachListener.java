/*
 * Ties presentation and touch tracking to the splash view's window attachment: attaching asks the
 * owner to present and resumes tracking once the ad is shown, and detaching stops tracking.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.view.View;

/** Attach callback. */
public final class SplashAttachListener implements View.OnAttachStateChangeListener {
    public final SplashAd owner;
    public final Activity activity;
    public final SplashTouchLayout container;

    public SplashAttachListener(SplashAd owner, Activity activity, SplashTouchLayout container) {
        this.owner = owner;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        // present returns early unless the ad is ready, so only the first attach of a load starts
        // presentation; later attaches just restart tracking.
        owner.present(activity, container);
        if (!owner.shown) return;
        com.tapsdk.tapad.internal.ionia.TouchTracker activeTracker = owner.tracker;
        if (activeTracker != null) {
            activeTracker.start();
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        com.tapsdk.tapad.internal.ionia.TouchTracker activeTracker = owner.tracker;
        if (activeTracker != null) {
            activeTracker.stop();
        }
    }
}
