package com.tapsdk.tapad.internal.install;

import android.content.Context;
import android.os.Build;

/** Whether this app may hand APKs to the system installer. */
public final class InstallStatusReader {

    private InstallStatusReader() {
    }

    /**
     * 1 before Android 8 (no per-app permission), 2 when the user lets this app install
     * packages, 0 when not (or REQUEST_INSTALL_PACKAGES is not declared).
     */
    public static int readState(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return 1;
        }
        try {
            return context.getPackageManager().canRequestPackageInstalls() ? 2 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
