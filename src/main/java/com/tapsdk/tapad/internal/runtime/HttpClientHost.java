package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs the guest's HTTP requests on OkHttp. Requests with the same accept flags share one client
 * (a profile); a profile's client lives while a call holds it and is closed when its last call
 * ends. {@link #shutdown()} cancels every pending call and closes every client; a later request
 * builds a new one.
 */
final class HttpClientHost {

    static volatile HttpClientHost instance;

    final Object lock = new Object();
    final Map<Integer, PendingHttpCall> pendingCalls = new HashMap<>();
    volatile HostHttpCallback responseCallback;

    private final Map<Integer, OkHttpClient> clients = new HashMap<>();
    private final Map<Integer, Integer> holders = new HashMap<>();

    void enqueue(int id, String url, String method, byte[] body, int acceptFlags) {
        HostHttpCallback callback = responseCallback;
        Request request;
        try {
            request = buildRequest(url, method, body);
        } catch (RuntimeException e) {
            callback.onFailure(id, HostHttpCallback.RESULT_BAD_REQUEST, e);
            return;
        }
        Integer key = acceptFlags;
        PendingHttpCall pending;
        synchronized (lock) {
            Call call = clientFor(key).newCall(request);
            holders.put(key, holders.containsKey(key) ? holders.get(key) + 1 : 1);
            pending = new PendingHttpCall(id, key, call);
            pendingCalls.put(id, pending);
        }
        pending.call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                byte[] bytes;
                try (Response closing = response) {
                    bytes = closing.body().bytes();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (finish(id, pending, "response")) {
                    callback.onResponse(id, response.code(), response.message(), bytes);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (finish(id, pending, "failure")) {
                    callback.onFailure(id, e);
                }
            }
        });
    }

    private static Request buildRequest(String url, String method, byte[] body) {
        String verb = method == null || method.isEmpty() ? "GET" : method.toUpperCase(Locale.US);
        RequestBody requestBody = null;
        if (body != null && body.length > 0
                || "POST".equals(verb) || "PUT".equals(verb) || "PATCH".equals(verb)) {
            requestBody = RequestBody.create(body == null ? new byte[0] : body, null);
        }
        return new Request.Builder().url(url).method(verb, requestBody).build();
    }

    /** Ends a call that is still pending; false when it was cancelled or shut down meanwhile. */
    private boolean finish(int id, PendingHttpCall pending, String reason) {
        OkHttpClient client;
        synchronized (lock) {
            if (pendingCalls.get(id) != pending) {
                return false;
            }
            pendingCalls.remove(id);
            client = clientFor(pending.clientKey);
        }
        pending.trace.end(reason);
        releaseProfile(pending.clientKey);
        releaseClient(client);
        return true;
    }

    /** The profile's client, made when the profile has none. Called under {@link #lock}. */
    OkHttpClient clientFor(Integer clientKey) {
        OkHttpClient client = clients.get(clientKey);
        if (client == null) {
            client = new OkHttpClient();
            clients.put(clientKey, client);
        }
        return client;
    }

    /** One call fewer holds the profile; the last one drops the profile's client. */
    void releaseProfile(Integer clientKey) {
        synchronized (lock) {
            Integer count = holders.get(clientKey);
            if (count == null) {
                return;
            }
            if (count > 1) {
                holders.put(clientKey, count - 1);
            } else {
                holders.remove(clientKey);
                clients.remove(clientKey);
            }
        }
    }

    /** Closes the client once no profile uses it. */
    void releaseClient(OkHttpClient client) {
        synchronized (lock) {
            if (clients.containsValue(client)) {
                return;
            }
        }
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }

    void shutdown() {
        List<PendingHttpCall> calls;
        List<OkHttpClient> open;
        synchronized (lock) {
            calls = new ArrayList<>(pendingCalls.values());
            open = new ArrayList<>(clients.values());
            pendingCalls.clear();
            clients.clear();
            holders.clear();
        }
        for (PendingHttpCall pending : calls) {
            pending.trace.end("shutdown");
            pending.call.cancel();
        }
        for (OkHttpClient client : open) {
            releaseClient(client);
        }
    }
}
