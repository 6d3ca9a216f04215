/*
 * Robolectric tests that drive the runtime's host API the way a guest module would, and check both
 * the Android view tree and the events sent back to the guest. setUp starts the core module and
 * replaces its host_event export so that each event lands in a queue. It then registers an ad
 * surface, creates a surface for it and attaches that surface to a container known to
 * StubRegistry. Tests build views, overlays and popups through the surface id, then read results
 * from the container's children or with awaitEvent. tearDown undoes setUp in reverse order.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The guest's surface, view, input and overlay imports, called on the runtime's host API as the guest calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginSurfaceTest {
    /**
     * Static, so ad ids keep growing across test instances in one JVM; each setUp takes the next
     * one.
     */
    private static int nextAdId = 7000;

    /**
     * Each entry is the event type at index 0 followed by its arguments. The queue is thread-safe
     * because awaitEvent polls it with a timeout while other work runs.
     */
    private final BlockingQueue<int[]> events = new LinkedBlockingQueue<>();
    private HostAPIImpl host;
    private FrameLayout container;
    private int containerId;
    private int adId;
    private int sid;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WasmModule core = RuntimeTestSupport.startCore(activity);
        // The export receives the event type as args[0] and its int payload as args[1]; withType
        // merges the two into one array for the queue.
        core.exports.put("host_event", (m, args) -> events.add(withType((Integer) args[0], (int[]) args[1])));
        host = DirichletRuntime.getInstance().hostApi;

        container = new FrameLayout(activity);
        activity.setContentView(container);
        // The returned id is what surfaceAttach takes to find this container.
        containerId = StubRegistry.register(container, 3);
        adId = nextAdId++;
        // The ad must be registered before surfaceCreate; callsForUnknownSurfaceAnswerHostCodes
        // shows an unregistered ad id gets -3.
        host.registerAdSurface(adId, core, this, null, activity);
        sid = host.surfaceCreate(adId, "layout/splash");
        // surfaceCreate answers a positive id on success, and surfaceAttach answers 0.
        assertTrue(sid > 0);
        assertEquals(0, host.surfaceAttach(sid, containerId, "layout/splash"));
    }

    @After
    public void tearDown() {
        // Undoes setUp in reverse order, then idles so work the teardown posted to the main looper
        // runs before the next test.
        host.surfaceDestroy(sid);
        host.unregisterAdSurface(adId);
        StubRegistry.release(containerId);
        idle();
    }

    /**
     * Prepends the type to the payload; for example, type 1 with {42, 50, 70} becomes {1, 42, 50,
     * 70}.
     */
    private static int[] withType(int type, int[] args) {
        int[] out = new int[args.length + 1];
        out[0] = type;
        System.arraycopy(args, 0, out, 1, args.length);
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int[] awaitEvent(int type) throws InterruptedException {
        return awaitEvent(type, 5_000);
    }

    /**
     * Each round runs pending main-looper work, then waits up to 20 ms for an event. Events of
     * other types are taken off the queue and dropped. Returns the payload without its type, or
     * null once waitMs runs out; tests use null to show that no event came.
     */
    private int[] awaitEvent(int type, long waitMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMs;
        while (System.currentTimeMillis() < deadline) {
            idle();
            int[] event = events.poll(20, TimeUnit.MILLISECONDS);
            if (event != null && event[0] == type) {
                return java.util.Arrays.copyOfRange(event, 1, event.length);
            }
        }
        return null;
    }

    /**
     * After surfaceAttach, the surface's root view is the container's first child.
     */
    private ViewGroup surfaceRoot() {
        return (ViewGroup) container.getChildAt(0);
    }

    /**
     * Parent id 0 is the surface root, so the new view becomes the next child of surfaceRoot().
     * The layout is x, y, width and height.
     */
    private int addView(int type, String spec, float x, float y, float w, float h) {
        int viewId = host.viewCreate(sid, type, spec);
        host.viewAddChild(sid, 0, viewId);
        host.viewSetLayout(sid, viewId, x, y, w, h);
        idle();
        return viewId;
    }

    /**
     * The event time is downTime plus offsetMs, which lets tests space touches by exact amounts
     * for throttling.
     */
    private static MotionEvent touch(long downTime, long offsetMs, int action, float x, float y) {
        return MotionEvent.obtain(downTime, downTime + offsetMs, action, x, y, 0);
    }

    @Test
    public void surfaceHoldsTextAndImageWhereTheyWereLaidOut() throws Exception {
        // An 8×4 PNG on disk for viewSetImage to load.
        File png = File.createTempFile("plugin", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", png);

        int text = addView(1, "{\"text\":\"Install now\",\"style\":{\"fontSize\":\"16\"}}", 10, 20, 120, 30);
        int image = addView(2, "{}", 0, 60, 200, 100);
        host.viewSetImage(sid, image, png.getAbsolutePath());
        // The image arrives later, so the test idles and sleeps until the ImageView has a drawable
        // or five seconds pass.
        long deadline = System.currentTimeMillis() + 5_000;
        while (((ImageView) surfaceRoot().getChildAt(1)).getDrawable() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idle();
        }

        ViewGroup root = surfaceRoot();
        assertEquals(2, root.getChildCount());
        assertEquals("Install now", ((TextView) root.getChildAt(0)).getText().toString());
        assertNotNull(((ImageView) root.getChildAt(1)).getDrawable());
        // Query indices 0 to 3 return the x, y, width and height given to viewSetLayout.
        assertArrayEquals(new float[]{10, 20, 120, 30, 1},
                new float[]{host.viewQuery(sid, text, 0), host.viewQuery(sid, text, 1), host.viewQuery(sid, text, 2),
                        host.viewQuery(sid, text, 3), host.viewQuery(sid, text, 4)}, 0.01f);
        assertArrayEquals(new float[]{0, 60, 200, 100},
                new float[]{host.viewQuery(sid, image, 0), host.viewQuery(sid, image, 1), host.viewQuery(sid, image, 2),
                        host.viewQuery(sid, image, 3)}, 0.01f);
        float[] size = host.measureText(sid, "Install now", 16, 0, false);
        assertTrue(size[0] > 0 && size[1] > 0);
    }

    @Test
    public void clickReachesGuestWithCallbackAndTouchPoint() throws Exception {
        // A click at (5, 7) reaches the guest as event type 1 with callback 42 and the point (50,
        // 70), each coordinate times ten.
        int button = addView(0, "{}", 0, 0, 100, 40);
        host.viewOnClick(sid, button, 42);
        idle();
        View view = surfaceRoot().getChildAt(0);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, 5, 7));
        view.dispatchTouchEvent(touch(down, 50, MotionEvent.ACTION_UP, 5, 7));
        assertArrayEquals(new int[]{42, 50, 70}, awaitEvent(1));
    }

    @Test
    public void touchMovesAreThrottled() throws Exception {
        // The pad sits at x = 20, so root x 30, 40 and 60 become local 10, 20 and 40, and are
        // reported as 100, 200 and 400.
        int pad = addView(0, "{}", 20, 0, 100, 100);
        // With 50 as the last argument, the move at 30 ms comes 20 ms after the move reported at
        // 10 ms and is dropped. The move at 70 ms comes 60 ms after it and is sent.
        host.viewOnTouch(sid, pad, 9, 50);
        idle();
        long down = SystemClock.uptimeMillis();
        ViewGroup root = surfaceRoot();
        root.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, 30, 10));
        root.dispatchTouchEvent(touch(down, 10, MotionEvent.ACTION_MOVE, 40, 10));
        root.dispatchTouchEvent(touch(down, 30, MotionEvent.ACTION_MOVE, 50, 10));
        root.dispatchTouchEvent(touch(down, 70, MotionEvent.ACTION_MOVE, 60, 10));
        root.dispatchTouchEvent(touch(down, 80, MotionEvent.ACTION_UP, 60, 10));
        int[] first = awaitEvent(15);
        assertEquals(9, first[0]);
        assertEquals(MotionEvent.ACTION_DOWN, first[1]);
        assertEquals(100, first[2]);
        assertEquals(300, first[4]);
        int[] move = awaitEvent(15);
        assertEquals(MotionEvent.ACTION_MOVE, move[1]);
        assertEquals(200, move[2]);
        move = awaitEvent(15);
        assertEquals(MotionEvent.ACTION_MOVE, move[1]);
        assertEquals(400, move[2]);
        assertEquals(MotionEvent.ACTION_UP, awaitEvent(15)[1]);
    }

    @Test
    public void overlayDismissedByUserReportsItsReasonOnce() throws Exception {
        int card = host.viewCreate(sid, 0, "{}");
        // The returned handle is then given card as its content and 77 as its callback.
        int handle = host.overlay(sid, 0, 0, 0, -1, "{\"scrimColor\":\"#80000000\"}", 1);
        host.overlay(sid, 1, handle, card, 77, null, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        // A user cancel reports reason 1 with the callback and the handle.
        assertArrayEquals(new int[]{77, handle, 1}, awaitEvent(17));

        int other = host.overlay(sid, 0, 0, 0, -1, "{}", 0);
        host.overlay(sid, 1, other, card, 78, null, 0);
        // Dismissed from the host side with "5", the overlay reports 5 as its reason. The null
        // that follows shows it is reported only once.
        host.overlay(sid, 3, other, 0, -1, "5", 0);
        assertArrayEquals(new int[]{78, other, 5}, awaitEvent(17));
        assertNull(awaitEvent(17, 300));
    }

    @Test
    public void popupClosesWithItsHiddenAnchor() throws Exception {
        int anchor = addView(0, "{}", 0, 0, 50, 20);
        int menu = host.viewCreate(sid, 0, "{}");
        host.popup(sid, 0, menu, anchor, 0, 4, 31);
        idle();
        host.viewHide(sid, anchor);
        // Hiding the anchor closes the popup and fires callback 31 with -1, -1 in place of a touch
        // point.
        assertArrayEquals(new int[]{31, -1, -1}, awaitEvent(1));
    }

    @Test
    public void surfaceDestroyRemovesViewsAndOverlays() throws Exception {
        addView(1, "{\"text\":\"x\"}", 0, 0, 10, 10);
        int card = host.viewCreate(sid, 0, "{}");
        int handle = host.overlay(sid, 0, 0, 0, -1, "{}", 1);
        host.overlay(sid, 1, handle, card, 5, null, 0);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals(0, host.surfaceDestroy(sid));
        idle();
        assertEquals(0, container.getChildCount());
        assertFalse(dialog.isShowing());
        // An overlay closed by surfaceDestroy sends no type-17 event, and the destroyed id then
        // refuses viewCreate with -1.
        assertNull("a removed overlay is not reported as dismissed by the user", awaitEvent(17, 300));
        assertEquals(-1, host.viewCreate(sid, 0, "{}"));
    }

    @Test
    public void callsForUnknownSurfaceAnswerHostCodes() {
        // Unknown ids get negative codes, which differ by call, and viewQuery answers 0 rather
        // than failing.
        assertEquals(-3, host.surfaceCreate(adId + 100_000, "layout/splash"));
        assertEquals(-3, host.surfaceAttach(99_999, containerId, "layout/splash"));
        assertEquals(-2, host.surfaceUpdate(99_999, "{}"));
        assertEquals(-3, host.surfaceDestroy(99_999));
        assertEquals(-1, host.viewCreate(99_999, 0, "{}"));
        assertEquals(-2, host.overlay(99_999, 0, 0, 0, -1, "{}", 0));
        assertEquals(0f, host.viewQuery(99_999, 1, 0), 0f);
    }
}
