package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Splash container. It feeds raw touch events to the SDK tracker and lets
 * child interaction views consume them normally.
 */
public final class SplashTouchLayout extends FrameLayout {
    public final SplashAd owner;

    public SplashTouchLayout(SplashAd owner, Activity activity) {
        super(activity);
        this.owner = owner;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Read the field once, because destroy() sets owner.tracker to null and every check below
        // must see the same tracker.
        com.tapsdk.tapad.internal.ionia.TouchTracker activeTracker = owner.tracker;
        if (activeTracker != null) {
            // Holding the tracker's lock keeps the touchStarted check and set atomic, so
            // onTouchStart is reported only once per session.
            synchronized (activeTracker) {
                if (activeTracker.active && event != null
                        && !TextUtils.isEmpty(activeTracker.trackId)
                        && !TextUtils.isEmpty(activeTracker.requestUuid)) {
                    // The first touch of a session is reported once before the raw events.
                    if (!activeTracker.touchStarted) {
                        activeTracker.touchStarted = true;
                        activeTracker.reporter.onTouchStart(activeTracker.trackId, activeTracker.requestUuid);
                    }
                    activeTracker.reporter.onTouchEvent(activeTracker.trackId, activeTracker.requestUuid, event);
                    Handler handler = activeTracker.handler;
                    if (handler != null && activeTracker.idleTimeoutMs > 0L) {
                        // Each event cancels the pending idle task and posts it again. It
                        // therefore runs only after idleTimeoutMs without touches, and a value of
                        // zero or less disables it.
                        handler.removeCallbacks(activeTracker.idleRunnable);
                        activeTracker.handler.postDelayed(activeTracker.idleRunnable, activeTracker.idleTimeoutMs);
                    }
                }
            }
        }
        // Track the raw MotionEvent, but never steal it here.
        return super.dispatchTouchEvent(event);
    }
}
