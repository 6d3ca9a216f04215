/*
 * Stand-in for the messaging app's open SDK (its mini-program launch), which is outside code and
 * not served here. It hands a mini-program request on only when the messaging app is installed:
 * it starts that app with the request's app id, mini-program id and path as extras, and answers
 * whether it could.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.Intent;

public final class MiniProgramLauncher {
    static final String MESSAGING_APP_PACKAGE = "com.tencent.mm";

    private MiniProgramLauncher() {}

    public static boolean launch(Context context, String appId, String miniProgramId, String path) {
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(MESSAGING_APP_PACKAGE);
            if (intent == null) {
                return false;
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("appId", appId);
            intent.putExtra("userName", miniProgramId);
            intent.putExtra("path", path);
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
