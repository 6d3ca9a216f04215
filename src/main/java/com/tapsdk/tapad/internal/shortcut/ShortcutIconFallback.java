package com.tapsdk.tapad.internal.shortcut;

import android.content.Context;
import android.graphics.drawable.Icon;

/** The icon a pinned shortcut shows. */
public interface ShortcutIconFallback {
    Icon toIcon(Context context);
}
