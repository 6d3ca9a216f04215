package com.tapsdk.tapad.internal.ionia;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.tapsdk.tapad.internal.observability.Telemetry;

import java.util.HashMap;
import java.util.Map;

/**
 * Touch session of one shown ad. While active, the ad's container reports the first touch and the
 * raw events to the reporter; after idleTimeoutMs without touches (0 disables it) the session ends
 * and the next touch starts a new one.
 */
public final class TouchTracker {
    public final long idleTimeoutMs;
    public final String trackId;
    public final String requestUuid;
    public final Reporter reporter = new Reporter();
    public final Runnable idleRunnable = this::onIdle;
    public Handler handler;
    public boolean active;
    public boolean touchStarted;

    public TouchTracker(long idleTimeoutMs, String trackId, String requestUuid) {
        this.idleTimeoutMs = idleTimeoutMs;
        this.trackId = trackId;
        this.requestUuid = requestUuid;
    }

    public synchronized void start() {
        if (active) return;
        active = true;
        touchStarted = false;
        if (handler == null) handler = new Handler(Looper.getMainLooper());
    }

    public synchronized void stop() {
        active = false;
        if (handler != null) handler.removeCallbacks(idleRunnable);
    }

    synchronized void onIdle() {
        touchStarted = false;
    }

    /** Records touches through Telemetry: the session start, then each down and up. */
    public static final class Reporter {
        public void onTouchStart(String trackId, String requestUuid) {
            Telemetry.trackNamedEvent("ad_touch_start", params(trackId, requestUuid), new Object[0]);
        }

        public void onTouchEvent(String trackId, String requestUuid, MotionEvent event) {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return;
            Map<String, Object> params = params(trackId, requestUuid);
            params.put("action", action);
            params.put("x", event.getX());
            params.put("y", event.getY());
            Telemetry.trackNamedEvent("ad_touch", params, new Object[0]);
        }

        static Map<String, Object> params(String trackId, String requestUuid) {
            Map<String, Object> params = new HashMap<>();
            params.put("track_id", trackId);
            params.put("req_uuid", requestUuid);
            return params;
        }
    }
}
