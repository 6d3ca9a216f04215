/*
 * Exposes a loaded splash ad to the app as TapSplashAd, forwarding each call to its SplashAd
 * owner. Showing builds or reuses the owner's splash view and attaches it to the Activity content
 * or a given container, and the attach then triggers the owner's presentation. Validity, price,
 * expiry and extra info are read from the owner, and win or loss notices go to Core through
 * SplashAd.sendNotification.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.internal.runtime.FeedInstance;

import java.util.HashMap;
import java.util.Map;

/** Direct public wrapper. It delegates to SplashAd and owns no cross-object state. */
public final class SplashAdWrapper implements TapSplashAd {
    public final SplashAd owner;

    public SplashAdWrapper(SplashAd owner) { this.owner = owner; }

    @Override public final void setSplashInteractionListener(TapSplashAd.AdInteractionListener listener) {
        owner.interactionListener = listener;
    }

    @Override public final void destroyView() { owner.destroy(); }

    @Override public final void dispose() { owner.destroy(); }

    /**
     * Not valid once presenting or destroyed. In fallback mode it follows ready; otherwise Core is
     * asked, only a result of 1 counts, and any failure reads as not valid.
     */
    @Override public final boolean isValid() {
        SplashAd current = owner;
        FeedInstance inst = current.getActiveInstance();
        if (current.presenting || current.destroyed.get()) return false;
        if (current.fallbackMode) return current.ready;
        if (inst == null) return false;
        try {
            if (inst.module.invokeInt("ad_is_ready_instance", new Object[]{inst.id}) == 1) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    @Override public final long getExpirationTimestamp() { return owner.expireTimestamp; }

    /**
     * Returns a copy taken under the map's lock, so the caller never holds the owner's live map.
     */
    @Override public final Map getMediaExtraInfo() {
        synchronized (owner.extraInfo) {
            return new HashMap(owner.extraInfo);
        }
    }

    @Override public final long getPrice() { return owner.price; }

    @Override public final void sendLossNotification(Map map) { SplashAd.sendNotification(owner, false, map); }

    @Override public final void sendWinNotification(Map map) { SplashAd.sendNotification(owner, true, map); }

    /**
     * Adds the splash view full-size to the Activity's content view; a view that already has a
     * parent is left where it is.
     */
    @Override public final void show(Activity activity) {
        if (activity == null) return;
        View view = SplashAd.getOrCreateSplashView(owner, activity);
        View content = activity.findViewById(android.R.id.content);
        if (view != null && content instanceof ViewGroup && view.getParent() == null) {
            ((ViewGroup) content).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override public final View getSplashView(Activity activity) {
        return SplashAd.getOrCreateSplashView(owner, activity);
    }

    /**
     * Walks the ContextWrapper chain of the container's context to find an Activity, stopping at a
     * non-wrapper or a wrapper whose base is itself. Without an Activity nothing is shown;
     * otherwise the view is moved out of any other parent and added full-size to the container.
     */
    @Override public final void show(ViewGroup container) {
        Activity activity = null;
        for (Context ctx = container != null ? container.getContext() : null;
            ctx != null;
            ctx = ctx instanceof ContextWrapper ? ((ContextWrapper) ctx).getBaseContext() : null) {
            if (ctx instanceof Activity) { activity = (Activity) ctx; break; }
            if (!(ctx instanceof ContextWrapper) || ((ContextWrapper) ctx).getBaseContext() == ctx) break;
        }
        if (activity == null) return;
        View view = SplashAd.getOrCreateSplashView(owner, activity);
        if (view == null) return;
        if (view.getParent() instanceof ViewGroup && view.getParent() != container) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view.getParent() == null) {
            container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

}
