/*
 * Collects a shortcut's id, labels, launch intent and icon, then assembles a platform ShortcutInfo
 * from them. The icon becomes an Icon only when build() runs, using the context given there.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.text.TextUtils;

/** The parts of a pinned shortcut; build() turns them into the platform's ShortcutInfo. */
public final class ShortcutInfoBuilder {
    public final String id;
    public final String shortLabel;
    public final Intent intent;
    public final ShortcutIconFallback icon;
    /**
     * Optional, like disabledMessage; set it after construction and before build().
     */
    public String longLabel;
    public String disabledMessage;

    public ShortcutInfoBuilder(String id, String shortLabel, Intent intent, ShortcutIconFallback icon) {
        this.id = id;
        this.shortLabel = shortLabel;
        this.intent = intent;
        this.icon = icon;
    }

    public ShortcutInfo build(Context context) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                .setShortLabel(shortLabel)
                .setIntent(intent)
                .setIcon(icon.toIcon(context));
        // Optional texts are added only when non-empty, so null or zero-length text leaves them
        // unset on the ShortcutInfo.
        if (!TextUtils.isEmpty(longLabel)) {
            builder.setLongLabel(longLabel);
        }
        if (!TextUtils.isEmpty(disabledMessage)) {
            builder.setDisabledMessage(disabledMessage);
        }
        return builder.build();
    }
}
