package com.tapsdk.tapad.internal.runtime;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/** The flags of the window a view is shown in, as the guest is told them when it presents. */
public final class ViewWindowFlags {
    private ViewWindowFlags() {}

    /** 0 when the view is not attached to a window. */
    public static int windowFlags(View view) {
        ViewGroup.LayoutParams params = view == null ? null : view.getRootView().getLayoutParams();
        return params instanceof WindowManager.LayoutParams
            ? ((WindowManager.LayoutParams) params).flags : 0;
    }
}
