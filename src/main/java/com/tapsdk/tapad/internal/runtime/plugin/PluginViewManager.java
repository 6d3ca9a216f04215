/*
 * Builds and keeps the native Android views one guest surface draws with, keyed by the integer ids
 * the guest sends. createView makes a container, text, image or video-host view and configures it
 * from a JSON spec; setStyle, setText and setImage change it later, while queryView and
 * measureText report geometry back in dp. Touches reach registered handlers through the root's
 * dispatchTouchEvent before any child sees them, and clicks go through ordinary click listeners.
 * Overlays (dialogs) and popups take a guest view out of its parent and show it in its own window;
 * a close the host did not ask for is reported through DirichletRuntime.dispatchEvent. close(),
 * called from any thread, runs on the main thread, closes those windows, cancels image loads,
 * detaches every view and empties every table.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.EventSink;
import com.tapsdk.tapad.internal.runtime.SurfaceRenderer;
import com.tapsdk.tapad.internal.runtime.image.ImageLoader;
import com.tapsdk.tapad.internal.runtime.image.ImageRequest;
import com.tapsdk.tapad.internal.runtime.image.ImageRequestOptions;
import com.tapsdk.tapad.internal.runtime.image.ImageTarget;
import com.tapsdk.tapad.internal.runtime.image.ImageUriResolver;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The native view tree one guest surface draws into. Views are numbered by viewIdSequence (0 is
 * the surface root), sized in dp, and touched only on the main thread (measureText and
 * viewIdSequence excepted). It hears of its surface's removal as an EventSink and then lets go
 * of its views.
 */
public final class PluginViewManager implements SurfaceRenderer, EventSink {
    /** View types as the guest numbers them. */
    public static final int VIEW_CONTAINER = 0;
    public static final int VIEW_TEXT = 1;
    public static final int VIEW_IMAGE = 2;
    /**
     * createView gives this type a FrameLayout with a black background.
     */
    public static final int VIEW_VIDEO = 3;

    /** Receives the touches on a view: positions in px (in the view, then in the surface). */
    public interface TouchHandler {
        /**
         * x and y are relative to the bound view and surfaceX/surfaceY to the surface root;
         * widthDp10 and heightDp10 give the view's size in tenths of a dp (a 150 px view at
         * density 3 gives 500), and eventTimeMs is the MotionEvent's event time.
         */
        void onTouch(int action, float x, float y, float surfaceX, float surfaceY,
                     int widthDp10, int heightDp10, int pointerCount, long eventTimeMs);
    }

    /** Re-lays out a group whose children changed. */
    public static final class LayoutRefresher {
        /**
         * requestLayout schedules a new measure and layout pass for the group, and invalidate
         * schedules a redraw, so added or removed children show up.
         */
        public void refresh(ViewGroup group) {
            group.requestLayout();
            group.invalidate();
        }
    }

    /**
     * Per-view touch state: active marks a gesture that began inside the view, and lastMoveMs
     * holds the time of the last move passed on, with Long.MIN_VALUE meaning none since the last
     * down.
     */
    private static final class TouchBinding {
        final TouchHandler handler;
        final int throttleMs;
        boolean active;
        long lastMoveMs = Long.MIN_VALUE;

        TouchBinding(TouchHandler handler, int throttleMs) {
            this.handler = handler;
            this.throttleMs = throttleMs;
        }
    }

    /** The surface root: also sees every touch first, for the touch handlers. */
    private final class SurfaceRoot extends FrameLayout {
        SurfaceRoot(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Runs before the children see the event, so handlers get every event even when a
            // child consumes it.
            boolean tracked = dispatchToTouchHandlers(event);
            // A tracked gesture is kept even when no view takes it, so its later events arrive.
            return super.dispatchTouchEvent(event) || tracked;
        }
    }

    /**
     * Guest view id to native view; the other per-view tables use the same ids, and destroyView
     * and close empty them together.
     */
    public final SparseArray<View> views = new SparseArray<>();
    public final SparseArray<PluginViewState> viewStates = new SparseArray<>();
    /**
     * A later view given the same name replaces the earlier one here.
     */
    public final Map<String, View> namedViews = new HashMap<>();
    public final AtomicInteger viewIdSequence = new AtomicInteger(1);
    public final SparseArray<PluginOverlay> overlays = new SparseArray<>();
    /**
     * Keyed by the id of the view shown in the popup, not by its anchor.
     */
    public final SparseArray<PluginPopup> popups = new SparseArray<>();
    public final SparseArray<PluginViewStyle> viewStyles = new SparseArray<>();
    /**
     * Keyed by anchor view id; showPopup puts a popup's follow listener here, so a second popup on
     * the same anchor replaces the first one's entry.
     */
    public final SparseArray<PluginViewListener> viewListeners = new SparseArray<>();
    /**
     * Holds popup anchors with their follow listeners; close clears it.
     */
    public final ViewVisibilityWatcher visibilityWatcher = new ViewVisibilityWatcher();
    public final LayoutRefresher layoutRefresher = new LayoutRefresher();
    public final ViewGroup rootContainer;
    /** Where overlays, popups and new views take their window and theme from (set on attach). */
    public volatile Context context;

    private final SparseArray<TouchBinding> touchBindings = new SparseArray<>();
    /**
     * Only loads still pending; a finished load removes its own entry in the setImage callback.
     */
    private final SparseArray<ImageTarget> imageLoads = new SparseArray<>();
    /**
     * Lets close, when called off the main thread, repost itself onto it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so that a read of isClosed from any thread sees the write close makes on the main
     * thread.
     */
    private volatile boolean released;

    public PluginViewManager(Context context) {
        this.context = context;
        // The root is built with the constructor's context; replacing context later affects only
        // views and dialogs created afterwards.
        rootContainer = new SurfaceRoot(context);
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: 1.5 dp at density 2.625 is 3.9375 px, which gives 4.
        return Math.round(dp * density());
    }

    private float density() {
        // Every dp figure in this class follows the density of the root container's resources.
        return rootContainer.getResources().getDisplayMetrics().density;
    }

    /** True when view is ancestor itself or lies inside it. */
    public static boolean isInHierarchy(View view, View ancestor) {
        if (view == null || ancestor == null) {
            return false;
        }
        // Walks up getParent until the parent is not a View (the window's root, or null), so a
        // detached subtree is checked only up to its own top.
        Object current = view;
        while (current instanceof View) {
            if (current == ancestor) {
                return true;
            }
            current = ((View) current).getParent();
        }
        return false;
    }

    /** Makes a view of viewType; spec may name it and give its text, image and style. */
    public void createView(int viewId, int viewType, String spec) {
        View view;
        // An unknown viewType returns before anything is stored, so such an id stays unregistered.
        switch (viewType) {
            case VIEW_CONTAINER:
                view = new FrameLayout(context);
                break;
            case VIEW_TEXT:
                view = new TextView(context);
                break;
            case VIEW_IMAGE: {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view = image;
                break;
            }
            case VIEW_VIDEO:
                view = new FrameLayout(context);
                view.setBackgroundColor(Color.BLACK);
                break;
            default:
                return;
        }
        // Stored before the spec is parsed, so a malformed spec still leaves a plain, unstyled
        // view under this id.
        views.put(viewId, view);
        JSONObject json;
        try {
            // A null or empty spec is read as an empty object.
            json = new JSONObject(TextUtils.isEmpty(spec) ? "{}" : spec);
        } catch (Exception e) {
            return;
        }
        String name = json.optString("name", "");
        if (!name.isEmpty()) {
            namedViews.put(name, view);
        }
        if (json.has("text")) {
            // text and src go through setText and setImage, which ignore views of the wrong type,
            // so a src on a text view does nothing.
            setText(viewId, json.optString("text"));
        }
        if (json.has("src")) {
            setImage(viewId, json.optString("src"));
        }
        JSONObject style = json.optJSONObject("style");
        if (style != null) {
            // Each style entry reaches setStyle as text; optString turns a number such as 12 into
            // "12", which setStyle parses again.
            for (Iterator<String> keys = style.keys(); keys.hasNext(); ) {
                String key = keys.next();
                setStyle(viewId, key, style.optString(key));
            }
        }
    }

    public void destroyView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            return;
        }
        PluginViewState state = viewStates.get(viewId);
        // The hosted video's own teardown runs first, while its state is still registered;
        // releaseHostedVideo then drops that state and restores clickability.
        if (state != null && state.detachAction != null) {
            state.detachAction.run();
        }
        releaseHostedVideo(viewId, false);
        PluginPopup popup = popups.get(viewId);
        if (popup != null) {
            // Marked before dismissing so the popup's dismiss listener does not report this close
            // on the popup's callback id.
            popup.dismissedByHost = true;
            popup.window.dismiss();
            popups.remove(viewId);
        }
        ImageTarget load = imageLoads.get(viewId);
        if (load != null) {
            load.cancel();
            imageLoads.remove(viewId);
        }
        views.remove(viewId);
        viewStyles.remove(viewId);
        viewListeners.remove(viewId);
        touchBindings.remove(viewId);
        // Removes the map entry whose value is this view, whatever name it was given.
        namedViews.values().remove(view);
        // Takes the view out of whatever parent holds it, the surface root or another guest view.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Style keys: backgroundColor, color, fontSize (dp), textAlign (left/center/right),
     * cornerRadius (dp), alpha and bringToFront. Unknown keys and unreadable values change nothing.
     */
    public void setStyle(int viewId, String key, String value) {
        View view = views.get(viewId);
        if (view == null || key == null || value == null) {
            return;
        }
        // The style record is created on the first setStyle for a view, even for a key that
        // changes nothing.
        PluginViewStyle style = viewStyles.get(viewId);
        if (style == null) {
            style = new PluginViewStyle();
            viewStyles.put(viewId, style);
        }
        try {
            switch (key) {
                case "backgroundColor":
                    // Colour and radius are kept in the record because applyBackground redraws
                    // both together: setting cornerRadius 8 after backgroundColor keeps the
                    // colour, and the colour is 0 (transparent) until one is given.
                    style.backgroundColor = OverlayColorParser.parseColor(value, style.backgroundColor);
                    applyBackground(view, style);
                    break;
                case "cornerRadius":
                    style.cornerRadius = Float.parseFloat(value);
                    applyBackground(view, style);
                    break;
                case "alpha":
                    // Clamped to 0..1, so "1.5" gives 1 and "-2" gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f, Float.parseFloat(value))));
                    break;
                case "bringToFront":
                    // Only recorded; this method does not move the view.
                    style.bringToFront = "true".equals(value) || "1".equals(value);
                    break;
                case "color":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(OverlayColorParser.parseColor(value, Color.BLACK));
                    }
                    break;
                case "fontSize":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(value));
                    }
                    break;
                case "textAlign":
                    if (view instanceof TextView) {
                        // Any value other than "center" or "right", including "left", aligns to
                        // the start and centres vertically.
                        int gravity = "center".equals(value) ? Gravity.CENTER
                                : "right".equals(value) ? Gravity.END | Gravity.CENTER_VERTICAL
                                : Gravity.START | Gravity.CENTER_VERTICAL;
                        ((TextView) view).setGravity(gravity);
                    }
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void applyBackground(View view, PluginViewStyle style) {
        // A fresh drawable each time replaces any earlier background, including the black one
        // createView gives a video view.
        GradientDrawable background = new GradientDrawable();
        background.setColor(style.backgroundColor);
        // The radius is stored in dp and converted here, so it follows the root's density.
        background.setCornerRadius(dpToPx(style.cornerRadius));
        view.setBackground(background);
        // Rounded corners also clip the content, such as an image or a video.
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(style.cornerRadius > 0);
    }

    public void setText(int viewId, String text) {
        View view = views.get(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    /** Loads source (a URL, file or asset) into an image view; a newer source replaces a pending one. */
    public void setImage(int viewId, String source) {
        View view = views.get(viewId);
        if (!(view instanceof ImageView)) {
            return;
        }
        // An earlier load that is still pending is cancelled, so its bitmap cannot overwrite the
        // new source.
        ImageTarget pending = imageLoads.get(viewId);
        if (pending != null) {
            pending.cancel();
            imageLoads.remove(viewId);
        }
        if (TextUtils.isEmpty(source)) {
            ((ImageView) view).setImageDrawable(null);
            return;
        }
        ImageTarget load = ImageLoader.load(context, ImageUriResolver.resolve(source),
                new ImageRequest(new ImageRequestOptions()), (target, bitmap, error) -> {
                    // Identity checks keep a late callback from removing a newer load's entry, and
                    // from drawing into a view that destroyView removed or that another view
                    // replaced under the same id.
                    if (imageLoads.get(viewId) == target) {
                        imageLoads.remove(viewId);
                    }
                    if (bitmap != null && views.get(viewId) == view) {
                        ((ImageView) view).setImageBitmap(bitmap);
                    }
                });
        // The result is posted to the main thread, so it cannot arrive before this put.
        imageLoads.put(viewId, load);
    }

    /**
     * out: x and y in the surface, width and height (all dp), whether shown (1/0), alpha, and the
     * share of the view visible on screen (0..1). All zero for an unknown view.
     */
    public void queryView(int handle, float[] out) {
        // Cleared first, so an unknown id reads as all zeros and a hidden or zero-sized view keeps
        // a visible share of 0.
        Arrays.fill(out, 0f);
        View view = views.get(handle);
        if (view == null) {
            return;
        }
        float density = density();
        float left = 0f;
        float top = 0f;
        View current = view;
        // Sums positions up to the surface root, taking off each ancestor's scroll but not the
        // root's. For a view at left 30 px in a container at left 100 scrolled by 20, at density
        // 2: 30 - 20 + 100 = 110 px, or 55 dp.
        while (current != null && current != rootContainer) {
            left += current.getLeft() + current.getTranslationX();
            top += current.getTop() + current.getTranslationY();
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
            if (current != null && current != rootContainer) {
                left -= current.getScrollX();
                top -= current.getScrollY();
            }
        }
        out[0] = left / density;
        out[1] = top / density;
        out[2] = view.getWidth() / density;
        out[3] = view.getHeight() / density;
        boolean shown = view.isShown();
        out[4] = shown ? 1f : 0f;
        out[5] = view.getAlpha();
        Rect visible = new Rect();
        // long, so that width times height of a large view cannot overflow int.
        long area = (long) view.getWidth() * view.getHeight();
        if (shown && area > 0 && view.getGlobalVisibleRect(visible)) {
            // The on-screen part over the whole area: a 200 by 100 px view with 200 by 50 px
            // visible gives 0.5; min keeps the share from going past 1.
            out[6] = Math.min(1f, (float) visible.width() * visible.height() / area);
        }
    }

    /**
     * The size (dp) text takes at fontSize dp, wrapped at maxW dp (unbounded when maxW <= 0).
     * With scaleDown, a line too wide for maxW is set smaller to fit one line instead.
     */
    @SuppressWarnings("deprecation")
    public float[] measureText(String text, float fontSize, float maxW, boolean scaleDown) {
        String value = text == null ? "" : text;
        float density = density();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Sizes are in px here: fontSize 16 dp at density 2 is 32 px.
        paint.setTextSize(fontSize * density);
        float lineWidth = paint.measureText(value);
        float maxPx = maxW * density;
        if (maxW <= 0f) {
            // With no limit the wrap width is the single line's own measured width.
            maxPx = lineWidth;
        } else if (scaleDown && lineWidth > maxPx && lineWidth > 0f) {
            // Scales the size by maxPx over the line's width: a 400 px line with a 200 px limit
            // halves 32 px to 16 px. Text that already fits keeps its size.
            paint.setTextSize(paint.getTextSize() * maxPx / lineWidth);
        }
        // The wrap width is never below 1 px, which also covers empty text whose measured width is
        // 0.
        StaticLayout layout = new StaticLayout(value, paint, Math.max(1, (int) Math.ceil(maxPx)),
                Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        float width = 0f;
        // The widest laid-out line is reported as the width, not the wrap width.
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return new float[]{width / density, layout.getHeight() / density};
    }

    /** Tells the listeners of views inside a view that was just hidden. */
    public void onViewHidden(View view) {
        // Walks backwards because a listener may take its own entry out while being told, as a
        // popup's follow listener can by dismissing its popup.
        for (int i = viewListeners.size() - 1; i >= 0; i--) {
            View listenerView = views.get(viewListeners.keyAt(i));
            if (listenerView != null && isInHierarchy(listenerView, view)) {
                viewListeners.valueAt(i).onVisibilityChanged();
            }
        }
    }

    /**
     * The video the view hosted (if any) leaves it: its view is taken out and the view's own
     * clickability restored. replaced tells whether another video is about to take its place.
     */
    public void releaseHostedVideo(int viewId, boolean replaced) {
        // With no state nothing is hosted, and the view's clickability is left untouched.
        PluginViewState state = viewStates.get(viewId);
        if (state == null) {
            return;
        }
        // Removed first, so a second call for the same view finds nothing and does nothing.
        viewStates.remove(viewId);
        View container = views.get(viewId);
        // Taken out only if the video view still sits in this container.
        if (container instanceof ViewGroup && state.videoView != null && state.videoView.getParent() == container) {
            ((ViewGroup) container).removeView(state.videoView);
        }
        if (container != null) {
            // Also when another video follows: it reads the view's own clickability.
            container.setClickable(state.containerClickable);
        }
    }

    public boolean hasSurfaceWindowFocus() {
        return rootContainer.hasWindowFocus();
    }

    /** A null handler takes the view's click away. */
    public void setClickHandler(int viewId, Runnable handler) {
        View view = views.get(viewId);
        if (view == null) {
            return;
        }
        if (handler == null) {
            // setOnClickListener(null) leaves the view clickable, so clickability is cleared
            // separately; setting a non-null listener makes the view clickable again.
            view.setOnClickListener(null);
            view.setClickable(false);
        } else {
            view.setOnClickListener(v -> handler.run());
        }
    }

    /** Moves are passed at most once per throttleMs; a null handler stops the view's touches. */
    public void setTouchHandler(int viewId, TouchHandler handler, int throttleMs) {
        if (handler == null) {
            touchBindings.remove(viewId);
        } else {
            // A negative throttle counts as 0 and passes every move; a replaced binding starts
            // inactive until the next down.
            touchBindings.put(viewId, new TouchBinding(handler, Math.max(0, throttleMs)));
        }
    }

    private boolean dispatchToTouchHandlers(MotionEvent event) {
        int action = event.getActionMasked();
        boolean tracked = false;
        float density = density();
        for (int i = 0; i < touchBindings.size(); i++) {
            TouchBinding binding = touchBindings.valueAt(i);
            View view = views.get(touchBindings.keyAt(i));
            // Bindings for destroyed views, or for views outside the surface such as one moved
            // into an overlay or popup, are skipped.
            if (view == null || !isInHierarchy(view, rootContainer)) {
                continue;
            }
            int[] viewOnScreen = new int[2];
            int[] rootOnScreen = new int[2];
            view.getLocationOnScreen(viewOnScreen);
            rootContainer.getLocationOnScreen(rootOnScreen);
            // event.getX and getY are relative to the surface root, whose dispatchTouchEvent calls
            // this; subtracting the view's screen offset from the root's makes them relative to
            // the view.
            float x = event.getX() - (viewOnScreen[0] - rootOnScreen[0]);
            float y = event.getY() - (viewOnScreen[1] - rootOnScreen[1]);
            if (action == MotionEvent.ACTION_DOWN) {
                // A gesture is tracked only if it starts inside the bounds of a shown view; its
                // later events (moves subject to the throttle) reach the handler even after they
                // leave those bounds.
                binding.active = view.isShown() && x >= 0 && y >= 0 && x < view.getWidth() && y < view.getHeight();
                binding.lastMoveMs = Long.MIN_VALUE;
            }
            if (!binding.active) {
                continue;
            }
            tracked = true;
            if (action == MotionEvent.ACTION_MOVE) {
                // The first move after a down always passes; with throttleMs 16, moves at 1000,
                // 1010 and 1016 ms pass the first and the third.
                if (binding.lastMoveMs != Long.MIN_VALUE && event.getEventTime() - binding.lastMoveMs < binding.throttleMs) {
                    continue;
                }
                binding.lastMoveMs = event.getEventTime();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // The up or cancel is still passed on below, after the binding stops tracking.
                binding.active = false;
            }
            binding.handler.onTouch(action, x, y, event.getX(), event.getY(),
                    (int) (view.getWidth() / density * 10), (int) (view.getHeight() / density * 10),
                    event.getPointerCount(), event.getEventTime());
        }
        return tracked;
    }

    /** Shows overlay handle as a dialog holding view childId; callbackId hears of a user dismissal. */
    public void showOverlay(int handle, int childId, int callbackId) {
        PluginOverlay overlay = overlays.get(handle);
        View content = views.get(childId);
        // An overlay that was dismissed is never shown again.
        if (overlay == null || content == null || overlay.dismissed) {
            return;
        }
        // Each show replaces the callback id that a later user dismissal reports to.
        overlay.callbackId = callbackId;
        Dialog dialog = overlay.dialog;
        // The dialog is built once and reused on later shows, with cancelability taken from the
        // flags.
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            boolean cancelable = (overlay.flags & PluginOverlay.FLAG_CANCELABLE) != 0;
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(cancelable);
            dialog.setOnDismissListener(d -> onOverlayDismissed(overlay));
            overlay.dialog = dialog;
        }
        // A view can have only one parent, so it is taken out of the surface, or wherever it was,
        // before it goes into the dialog.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        dialog.setContentView(content, params != null ? params : new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (dialog.getWindow() != null) {
            // Gravity -1 centres the window.
            layoutDialog(dialog.getWindow(), overlay.spec, -1, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    private void onOverlayDismissed(PluginOverlay overlay) {
        // Runs at most once per overlay; removeOverlay sets dismissed before dismissing, so a host
        // close returns here without reporting.
        if (overlay.dismissed) {
            return;
        }
        // Not dismissed by the guest or the host: the user closed it.
        overlay.dismissed = true;
        overlay.dismissReason = PluginOverlay.REASON_USER;
        // Forgets the handle only if it still maps to this overlay, so a newer overlay under the
        // same handle stays.
        if (overlays.get(overlay.handle) == overlay) {
            overlays.remove(overlay.handle);
        }
        if (overlay.callbackId >= 0) {
            // The runtime gets event 17 with the callback id, the handle and the reason.
            DirichletRuntime.getInstance().dispatchEvent(17,
                    new int[]{overlay.callbackId, overlay.handle, overlay.dismissReason}, null);
        }
    }

    /** Closes and forgets an overlay without telling the guest. */
    public void removeOverlay(int handle) {
        PluginOverlay overlay = overlays.get(handle);
        if (overlay == null) {
            return;
        }
        // Marked dismissed before dismiss, so the dialog's dismiss listener sees the flag and
        // stays silent.
        overlays.remove(handle);
        overlay.dismissed = true;
        if (overlay.dialog != null && overlay.dialog.isShowing()) {
            overlay.dialog.dismiss();
        }
    }

    /**
     * Lays an overlay's window out: gravity (below 0: centred), width and height as layout
     * sizes (-1 fill, -2 wrap), its background and the dim behind it from spec.
     */
    public void layoutDialog(Window window, OverlayColorParser.Spec spec, int gravity, int width, int height) {
        window.setBackgroundDrawable(new ColorDrawable(spec.backgroundColor));
        window.setLayout(width, height);
        window.setGravity(gravity < 0 ? Gravity.CENTER : gravity);
        // Only the scrim's alpha is used, as the dim amount; its colour channels are ignored. The
        // default 0x99000000 has alpha 153, which gives 153 / 255 = 0.6.
        int dim = Color.alpha(spec.scrimColor);
        if (dim > 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(dim / 255f);
        } else {
            // A fully transparent scrim turns the dim off, also on a window that had it before.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Shows view popupId as a popup below anchorViewId, offset by offX/offY dp. It follows its
     * anchor, closes when the anchor is hidden, and a close the host did not ask for is called
     * back on callbackId (event 1).
     */
    public void showPopup(int popupId, int anchorViewId, int offX, int offY, int callbackId) {
        View content = views.get(popupId);
        View anchor = views.get(anchorViewId);
        // Needs the anchor attached to a window, since the popup is shown against it.
        if (content == null || anchor == null || !anchor.isAttachedToWindow()) {
            return;
        }
        PluginPopup existing = popups.get(popupId);
        // Showing the same view again closes its earlier popup as the host, so that close reports
        // nothing.
        if (existing != null) {
            existing.dismissedByHost = true;
            existing.window.dismiss();
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // The popup takes the content's own layout size, or wraps the content when it has none.
        PopupWindow window = new PopupWindow(content,
                params != null ? params.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        PluginPopup popup = new PluginPopup(window);
        // Offsets are converted once; later repositioning by the follow listener reuses these px
        // values.
        int dx = dpToPx(offX);
        int dy = dpToPx(offY);
        // While the popup shows, it moves with the anchor if the anchor is shown; otherwise it
        // closes, and that close counts as one the host did not ask for.
        PluginViewListener follow = () -> {
            if (!window.isShowing()) {
                return;
            }
            if (anchor.isShown()) {
                window.update(anchor, dx, dy, -1, -1);
            } else {
                window.dismiss();
            }
        };
        // Undoes the registrations made below, each checked by identity so a newer popup's entries
        // survive, and only then reports a close not made by the host.
        window.setOnDismissListener(() -> {
            visibilityWatcher.unwatch(anchor, follow);
            if (viewListeners.get(anchorViewId) == follow) {
                viewListeners.remove(anchorViewId);
            }
            if (popups.get(popupId) == popup) {
                popups.remove(popupId);
            }
            if (!popup.dismissedByHost && callbackId >= 0) {
                // The callback id goes with -1 in the two other slots.
                DirichletRuntime.getInstance().dispatchEvent(1, new int[]{callbackId, -1, -1}, null);
            }
        });
        // Registered before showing, so the dismiss listener finds every entry it removes.
        popups.put(popupId, popup);
        visibilityWatcher.watch(anchor, follow);
        viewListeners.put(anchorViewId, follow);
        window.showAsDropDown(anchor, dx, dy);
    }

    @Override
    public void releaseOverlays() {
        // Backwards, since removeOverlay takes the current entry out of overlays.
        for (int i = overlays.size() - 1; i >= 0; i--) {
            removeOverlay(overlays.keyAt(i));
        }
        for (int i = popups.size() - 1; i >= 0; i--) {
            PluginPopup popup = popups.valueAt(i);
            // Each popup is marked as closed by the host, so its dismiss listener reports nothing.
            popup.dismissedByHost = true;
            popup.window.dismiss();
        }
        // Cleared after the loop, which also drops any entry a dismiss listener did not remove.
        popups.clear();
    }

    /** Done once the surface is removed. */
    @Override
    public boolean isClosed() {
        return released;
    }

    /** The surface's events are for the ad's listener; the views need none of them. */
    @Override
    public void send(String event, String json) {
    }

    /** The surface was removed: overlays and popups close and every view leaves the screen. */
    @Override
    public void close() {
        // Off the main thread the call is reposted there and returns at once, so the cleanup may
        // not be finished when it returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::close);
            return;
        }
        // A second close, including a reposted duplicate, does nothing.
        if (released) {
            return;
        }
        // Set before cleanup, so isClosed already reports true while the views are taken down.
        released = true;
        releaseOverlays();
        // Pending image loads are cancelled so that no bitmap arrives for a released view.
        for (int i = 0; i < imageLoads.size(); i++) {
            imageLoads.valueAt(i).cancel();
        }
        imageLoads.clear();
        // The root leaves its host first, then loses its direct children.
        if (rootContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootContainer.getParent()).removeView(rootContainer);
        }
        rootContainer.removeAllViews();
        // Views not directly under the root, such as children of other guest views, are detached
        // from their own parents as well.
        for (int i = 0; i < views.size(); i++) {
            View view = views.valueAt(i);
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        views.clear();
        viewStates.clear();
        viewStyles.clear();
        viewListeners.clear();
        touchBindings.clear();
        namedViews.clear();
        visibilityWatcher.clear();
    }
}
