// Stands in for androidx.core's DrawableCompat under its shrunk name: wrap and setTint through
// the platform Drawable API (21+), where a drawable tints itself.
package x;

import android.graphics.drawable.Drawable;

public final class c_2 {
    private c_2() {
    }

    /** wrap: on the platform a drawable is already tintable, so it is its own wrapper. */
    public static Drawable p(Drawable drawable) {
        return drawable;
    }

    /** setTint */
    public static void m(Drawable drawable, int color) {
        drawable.setTint(color);
    }
}
