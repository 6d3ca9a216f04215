// Stands in for a shrunk API-outline helper (28+) that sets
// WindowManager.LayoutParams.layoutInDisplayCutoutMode; it only borrows this package's name.
package com.luck.picture.lib;

import android.view.WindowManager;

public final class a_2 {
    private a_2() {
    }

    public static void a(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
