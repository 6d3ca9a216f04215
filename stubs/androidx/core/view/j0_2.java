// Stands in for androidx.core's WindowInsetsCompat.Type under its shrunk name (j0_2.m_2): the
// inset type masks, taken from the platform's WindowInsets.Type (30+).
package androidx.core.view;

import android.view.WindowInsets;

public final class j0_2 {
    private j0_2() {
    }

    public static final class m_2 {
        private m_2() {
        }

        /** navigationBars() */
        public static int b() {
            return WindowInsets.Type.navigationBars();
        }

        /** statusBars() */
        public static int c() {
            return WindowInsets.Type.statusBars();
        }
    }
}
