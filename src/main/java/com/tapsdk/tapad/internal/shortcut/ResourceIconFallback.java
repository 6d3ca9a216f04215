package com.tapsdk.tapad.internal.shortcut;

import android.content.Context;
import android.graphics.drawable.Icon;

/** A shortcut icon from a drawable resource of the app (packageName null) or of another package. */
public final class ResourceIconFallback implements ShortcutIconFallback {
    public final String packageName;
    public final int resId;

    public ResourceIconFallback(String packageName, int resId) {
        this.packageName = packageName;
        this.resId = resId;
    }

    @Override
    public Icon toIcon(Context context) {
        return packageName == null
                ? Icon.createWithResource(context, resId)
                : Icon.createWithResource(packageName, resId);
    }
}
