package com.tapsdk.tapad.internal.runtime;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;

/** A guest HTTP request in flight: its OkHttp call, the client profile it holds, and its trace. */
final class PendingHttpCall {

    final Integer clientKey;
    final Call call;
    final Trace trace;

    PendingHttpCall(int requestId, Integer clientKey, Call call) {
        this.clientKey = clientKey;
        this.call = call;
        this.trace = new Trace(requestId);
    }

    /** Times one request and logs, once, how it ended. */
    static final class Trace {
        private final int requestId;
        private final long startMs = SystemClock.elapsedRealtime();
        private final AtomicBoolean ended = new AtomicBoolean();

        Trace(int requestId) {
            this.requestId = requestId;
        }

        void end(String reason) {
            if (ended.compareAndSet(false, true)) {
                Log.d("HostHttp", "request " + requestId + " " + reason + " after "
                        + (SystemClock.elapsedRealtime() - startMs) + " ms");
            }
        }
    }
}
