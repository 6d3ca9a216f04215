/*
 * requestPin answers at once when the launcher lacks pin support or the id is already pinned.
 * Otherwise a PinAttempt registers itself for a unique action, hands the launcher a one-shot
 * PendingIntent for it, and may post itself as a timeout. The broadcast, the timeout, a failure
 * and cancel() all pass through release(), whose done flag lets only the first of them tear down
 * and report.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.internal.runtime.ShortcutRequest;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pins shortcuts through the platform ShortcutManager (API 26+). The launcher confirms a pin by
 * sending the result IntentSender, which comes back here as a package-private broadcast; each
 * request reports exactly one result to its ShortcutRequest unless it is cancelled first.
 */
public final class ShortcutManagerHelper {
    /**
     * Ends with a dot so a sequence number can be appended, e.g. PINNED.1 then PINNED.2, giving
     * each attempt its own action.
     */
    private static final String ACTION_PINNED = "com.tapsdk.tapad.internal.shortcut.PINNED.";
    private static final AtomicInteger sequence = new AtomicInteger();
    /**
     * Timeouts are posted on the main looper, and release() removes them from this same handler.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ShortcutManagerHelper() {}

    public static boolean supportsPinShortcut(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        return manager != null && manager.isRequestPinShortcutSupported();
    }

    public static boolean isPinned(Context context, String id) {
        // getPinnedShortcuts needs API 25, so older devices always report not pinned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager == null) {
            return false;
        }
        for (ShortcutInfo info : manager.getPinnedShortcuts()) {
            if (info.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public static ShortcutCancelable requestPin(Context context, ShortcutPinRequest request,
                                                ShortcutRequest callback, ShortcutTimeout timeout) {
        Context app = context.getApplicationContext();
        PinAttempt attempt = new PinAttempt(app, request.shortcutId, callback);
        if (!supportsPinShortcut(app)) {
            // Early results reach the callback synchronously, on the caller's thread, before
            // requestPin returns.
            attempt.finish(ShortcutPinStatus.UNSUPPORTED, ShortcutSource.SHORTCUT_MANAGER, false,
                    "Pinned shortcuts are not supported by the launcher.");
            return attempt;
        }
        if (isPinned(app, request.shortcutId)) {
            attempt.finish(ShortcutPinStatus.ALREADY_PINNED, ShortcutSource.PINNED_SHORTCUTS_QUERY, true, null);
            return attempt;
        }
        attempt.start(request, timeout);
        return attempt;
    }

    /**
     * One request's state: it is the receiver, the cancel handle and the timeout task at once, so
     * every path ends in the same release().
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static final class PinAttempt extends BroadcastReceiver implements ShortcutCancelable, Runnable {
        private final Context context;
        private final String shortcutId;
        private final ShortcutRequest callback;
        private PendingIntent pendingIntent;
        private boolean registered;
        private boolean done;

        PinAttempt(Context context, String shortcutId, ShortcutRequest callback) {
            this.context = context;
            this.shortcutId = shortcutId;
            this.callback = callback;
        }

        void start(ShortcutPinRequest request, ShortcutTimeout timeout) {
            try {
                String action = ACTION_PINNED + sequence.incrementAndGet();
                IntentFilter filter = new IntentFilter(action);
                synchronized (this) {
                    // From Android 13 the receiver is registered as not exported, so only
                    // broadcasts from this app reach it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        context.registerReceiver(this, filter);
                    }
                    registered = true;
                    // FLAG_ONE_SHOT lets the launcher send it once, FLAG_IMMUTABLE stops the
                    // sender changing the intent, and setPackage keeps the broadcast inside this
                    // app.
                    pendingIntent = PendingIntent.getBroadcast(context, 0,
                            new Intent(action).setPackage(context.getPackageName()),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
                }
                ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                // A false return means the launcher refused at once; finish then unregisters the
                // receiver and cancels the intent.
                if (!manager.requestPinShortcut(request.info.build(context), pendingIntent.getIntentSender())) {
                    finish(ShortcutPinStatus.REJECTED, ShortcutSource.SHORTCUT_MANAGER, false,
                            "The launcher rejected the pin request.");
                    return;
                }
                // A zero, negative or absent timeout posts nothing, so the attempt waits for the
                // broadcast or cancel().
                if (timeout != null && timeout.timeoutMs > 0) {
                    mainHandler.postDelayed(this, timeout.timeoutMs);
                }
            } catch (Throwable ex) {
                finish(ShortcutPinStatus.FAILED, ShortcutSource.SHORTCUT_MANAGER, false, String.valueOf(ex.getMessage()));
            }
        }

        @Override
        public void onReceive(Context ignored, Intent intent) {
            // SUCCESS is reported when the launcher sends the intent; verifiedPinned re-queries
            // the pinned shortcuts, so it can still be false.
            finish(ShortcutPinStatus.SUCCESS, ShortcutSource.PIN_CALLBACK, isPinned(context, shortcutId), null);
        }

        @Override
        public void run() {
            finish(ShortcutPinStatus.TIMEOUT, ShortcutSource.TIMEOUT, false, "The launcher did not confirm the pin in time.");
        }

        void finish(ShortcutPinStatus status, ShortcutSource source, boolean verifiedPinned, String message) {
            // Only the first finish or cancel gets past release(); later ones, e.g. a timeout
            // after the broadcast, return without reporting.
            if (!release()) {
                return;
            }
            callback.onResult(new ShortcutPinResult(shortcutId, status, source, verifiedPinned, message));
        }

        @Override
        public void cancel() {
            release();
        }

        private boolean release() {
            PendingIntent intent;
            boolean unregister;
            synchronized (this) {
                if (done) {
                    return false;
                }
                done = true;
                intent = pendingIntent;
                pendingIntent = null;
                unregister = registered;
                registered = false;
            }
            mainHandler.removeCallbacks(this);
            if (unregister) {
                try {
                    // Unregistering can throw when the receiver is already gone; that is ignored
                    // because the attempt is finished either way.
                    context.unregisterReceiver(this);
                } catch (Throwable ignored) {}
            }
            if (intent != null) {
                // Cancelling the PendingIntent stops a late launcher confirmation from being
                // delivered.
                intent.cancel();
            }
            return true;
        }
    }
}
