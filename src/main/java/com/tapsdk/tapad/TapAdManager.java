package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.TapAdNativeImpl;

public final class TapAdManager {
    private static final TapAdManager INSTANCE = new TapAdManager();

    private TapAdManager() {}

    public static TapAdManager get() {
        return INSTANCE;
    }

    /** The context should be the Activity the ads are shown over. */
    public TapAdNative createAdNative(Context context) {
        return new TapAdNativeImpl(context);
    }
}
