/*
 * Draws a fallback splash inside the given container: a full-size image fetched through
 * ImageLoader and a skip label in the top end corner that counts down. The constructor builds the
 * views, reports onAdShow and runs the first tick. tick reschedules itself every second on the
 * main-thread handler until the count runs out, then reports onAdTimeOver and posts closeTask. The
 * released flag, checked by tick and by the image callback, stops further work once it is set.
 */
package com.tapsdk.tapad.internal;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.internal.runtime.image.ImageLoader;
import com.tapsdk.tapad.internal.runtime.image.ImageRequest;
import com.tapsdk.tapad.internal.runtime.image.ImageTarget;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows the splash ad's image (none for an empty URL) with a skip button counting down, when Core
 * cannot present it. Skip or the end of the countdown destroys the owner, which tears this down.
 * Main thread only.
 */
public final class SplashFallback {
    public static final int COUNTDOWN_SECONDS = 5;

    public final AtomicBoolean released = new AtomicBoolean(false);
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ViewGroup container;
    public final SplashOwnerHolder holder;
    public final TextView skipView;
    public final Runnable tickTask = this::tick;
    public final Runnable closeTask;
    public ImageTarget imageRequest;
    public int remaining = COUNTDOWN_SECONDS;

    public SplashFallback(FrameLayout view, String imageUrl, SplashOwnerHolder holder) {
        this.container = view;
        this.holder = holder;
        // The method reference binds the owner present at construction, so a later change to
        // holder.owner does not change which owner is destroyed.
        this.closeTask = holder.owner::destroy;
        ImageView image = new ImageView(view.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setOnClickListener(v -> {
            TapSplashAd.AdInteractionListener listener = holder.owner.interactionListener;
            if (listener != null) listener.onAdClick();
        });
        view.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        skipView = new TextView(view.getContext());
        skipView.setTextColor(Color.WHITE);
        skipView.setBackgroundColor(0x80000000);
        skipView.setPadding(24, 12, 24, 12);
        skipView.setOnClickListener(v -> {
            TapSplashAd.AdInteractionListener listener = holder.owner.interactionListener;
            if (listener != null) listener.onAdSkip();
            // Destroy is posted rather than called directly, so the owner is torn down after this
            // click handler returns.
            handler.post(closeTask);
        });
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END);
        skipParams.setMargins(0, 48, 48, 0);
        view.addView(skipView, skipParams);
        if (!TextUtils.isEmpty(imageUrl)) {
            imageRequest = ImageLoader.load(view.getContext(), Uri.parse(imageUrl), new ImageRequest(null),
                (target, bitmap, error) -> {
                    // The bitmap is applied only while the fallback is not released and the load
                    // produced one; an error leaves the image blank.
                    if (!released.get() && bitmap != null) image.setImageBitmap(bitmap);
                });
        }
        TapSplashAd.AdInteractionListener listener = holder.owner.interactionListener;
        if (listener != null) listener.onAdShow();
        // The first tick runs synchronously, so the label already shows 5 when the constructor
        // returns.
        tick();
    }

    /** Shows the seconds left; at zero reports the time over and closes. */
    void tick() {
        if (released.get()) return;
        // With COUNTDOWN_SECONDS at 5, the ticks show 5, 4, 3, 2 and 1 a second apart. The sixth
        // tick, about five seconds in, finds 0 and closes.
        if (remaining <= 0) {
            TapSplashAd.AdInteractionListener listener = holder.owner.interactionListener;
            if (listener != null) listener.onAdTimeOver();
            handler.post(closeTask);
            return;
        }
        skipView.setText("跳过 " + remaining);
        remaining--;
        handler.postDelayed(tickTask, 1000L);
    }
}
