// Stands in for androidx.core's WindowCompat (and the WindowInsetsControllerCompat it hands out),
// under the shrunk name the immersive helper calls; works through the platform Window API (30+).
package androidx.core.view;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public final class g0_2 {
    private g0_2() {
    }

    /** setDecorFitsSystemWindows */
    public static void b(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }

    /** getInsetsController: null when the window has none yet. */
    public static Controller a(Window window, View view) {
        WindowInsetsController controller = window.getInsetsController();
        return controller == null ? null : new Controller(controller);
    }

    public static final class Controller {
        private final WindowInsetsController controller;

        Controller(WindowInsetsController controller) {
            this.controller = controller;
        }

        /** hide(types) */
        public void a(int types) {
            controller.hide(types);
        }

        /** setSystemBarsBehavior(behavior) */
        public void b(int behavior) {
            controller.setSystemBarsBehavior(behavior);
        }
    }
}
