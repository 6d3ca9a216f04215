// Stand-in for the WASM engine (outside code) running the ad service's "core" guest module.
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the WASM engine running the ad service's "core" guest module (a .drch bundle).
 * It reads only the bundle header the loader reads (its size and the little-endian version at
 * byte 80) and answers the guest exports it knows by name. The exports are handlers in
 * {@link #exports}; the ad exports are added there by the ads stand-in, CoreAdExports.
 */
public final class WasmModule {
    /** A guest export: gets the module and the call's arguments, returns the export's result. */
    public interface Export {
        Object call(WasmModule module, Object[] args) throws Exception;
    }

    /** The host imports the guest calls back into (may be null in a module made without a host). */
    public final HostAPIImpl host;
    public final Map<String, Export> exports = new ConcurrentHashMap<>();
    /** Publisher settings last handed to adn_publisher_settings_replace_v1. */
    public volatile JSONObject publisherSettings = new JSONObject();
    /** Load-loss notifications the guest has accepted for sending. */
    public final List<JSONObject> lossNotifications = new ArrayList<>();

    /** The engine's check of a bundle before loading: its size, and its version against the minimum. */
    public static boolean preflight(byte[] bytes, long minVersion) {
        return bytes != null && bytes.length >= 88 && bytes.length <= 16777216
            && headerVersion(bytes) >= Math.max(1L, minVersion);
    }

    static long headerVersion(byte[] bytes) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v |= (bytes[80 + i] & 0xFFL) << (8 * i);
        }
        return v > 0 ? v : 0;
    }

    public WasmModule(byte[] bytes, HostAPIImpl host) {
        if (!preflight(bytes, 0L)) {
            throw new IllegalArgumentException("invalid bundle");
        }
        this.host = host;
        exports.put("adn_publisher_settings_replace_v1", (m, args) -> {
            m.publisherSettings = new JSONObject((String) args[0]);
            return 0;
        });
        exports.put("ad_send_load_loss_notification", (m, args) -> {
            JSONObject notification = new JSONObject((String) args[0]);
            synchronized (m.lossNotifications) {
                m.lossNotifications.add(notification);
            }
            return 0;
        });
        exports.put("op:10", WasmModule::acceptEvent);
        CoreAdExports.install(this);
    }

    public boolean hasExport(String export) {
        return exports.containsKey(export);
    }

    /** Calls a named export; an unknown name throws, as a missing export does in the engine. */
    public Object callExport(String export, Object... args) {
        Export handler = exports.get(export);
        if (handler == null) {
            throw new IllegalStateException("export not found: " + export);
        }
        try {
            return handler.call(this, args);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(export + " failed", e);
        }
    }

    public void postJson(String export, String json) {
        callExport(export, json);
    }

    /** Receives the code an export answers later (a guest trap answers -1). */
    public interface CodeCallback {
        void onCode(int code);
    }

    /** Calls an export answering an int; any other answer reads as 0. */
    public int invokeInt(String export, Object[] args) {
        Object result = callExport(export, args);
        return result instanceof Number ? ((Number) result).intValue() : 0;
    }

    /** Calls an export on this thread with the callback as its last argument. */
    public void invokeWithCallback(String export, CodeCallback callback, Object[] args) {
        Object[] withCallback = java.util.Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = callback;
        try {
            callExport(export, withCallback);
        } catch (RuntimeException e) {
            callback.onCode(-1);
        }
    }

    /** Calls an export on the runtime queue, dropping its answer and any failure. */
    public void invokeDetached(String export, Object... args) {
        DirichletRuntime.getInstance().postToWorker(() -> callExport(export, args));
    }

    /**
     * Numbered JSON operations, answered by the export named "op:&lt;op&gt;" (which returns a
     * WasmOutput); an unknown op answers status 0 with no payload, a failing one status -1.
     */
    public WasmOutput invoke(int op, byte[] json) {
        Export handler = exports.get("op:" + op);
        if (handler == null) {
            return new WasmOutput(0, new byte[0]);
        }
        try {
            return (WasmOutput) handler.call(this, new Object[]{json});
        } catch (Exception e) {
            return new WasmOutput(-1, new byte[0]);
        }
    }

    /** Op 10, event acceptance: a schema_version 1 payload echoing the event id and its acceptance. */
    private static Object acceptEvent(WasmModule module, Object[] args) throws Exception {
        JSONObject input = new JSONObject(new String((byte[]) args[0], StandardCharsets.UTF_8));
        String eventId = input.optString("event_id", "");
        if (eventId.isEmpty() || !input.has("accepted")) {
            return new WasmOutput(-1, new byte[0]);
        }
        JSONObject out = new JSONObject()
            .put("schema_version", 1)
            .put("event_id", eventId)
            .put("accepted", input.getBoolean("accepted"));
        return new WasmOutput(1, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Instance data of one surface of an ad instance, from the "load" export when the guest has one. */
    public LoadResult load(int groupId, int instanceId) {
        Export handler = exports.get("load");
        Object data = null;
        if (handler != null) {
            try {
                data = handler.call(this, new Object[]{groupId, instanceId});
            } catch (Exception e) {
                return new LoadResult(-1, new byte[0]);
            }
        }
        byte[] bytes = data instanceof byte[] ? (byte[]) data
            : data != null ? data.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        return new LoadResult(bytes.length > 0 ? 1 : 0, bytes);
    }
}
