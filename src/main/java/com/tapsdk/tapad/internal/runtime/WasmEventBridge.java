/*
 * Sends runtime reports to the core WebAssembly module as UTF-8 JSON and decodes its replies.
 * Acceptance reports go through invokeModule as operation 10. Load-loss reports are flattened to
 * JSON-safe values and posted to a named export, but only when the encoded body is at most 256
 * KiB. invokeModule returns the module status in a ModuleResult, and adds the decoded reply only
 * when it is non-empty, within 256 KiB and declares schema_version 1. Both report methods discard
 * every failure.
 */
package com.tapsdk.tapad.internal.runtime;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public abstract class WasmEventBridge {

    public static void reportEventAccepted(String eventId, boolean accepted) {
        // A null or empty id sends nothing.
        if (eventId == null || eventId.isEmpty()) return;
        try {
            invokeModule(10, new JSONObject().put("event_id", eventId).put("accepted", accepted));
        } catch (Throwable ignored) {
        }
    }

    public static void reportLoadLoss(String errorMessage, Map params) {
        if (params == null) return;
        try {
            JSONObject safeParams = new JSONObject();
            for (Object entryObject : params.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObject;
                // A key that is not a String fails this cast, and the outer catch then drops the
                // whole report.
                String key = (String) entry.getKey();
                if (key == null || key.isEmpty()) continue;
                Object value = entry.getValue();
                if (value == null) {
                    safeParams.put(key, JSONObject.NULL);
                } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    safeParams.put(key, value);
                } else {
                    // Any other value type is sent as its String.valueOf text.
                    safeParams.put(key, String.valueOf(value));
                }
            }
            String input = new JSONObject()
                    .put("error_message", errorMessage != null ? errorMessage : "")
                    .put("params", safeParams)
                    .toString();
            // The limit counts UTF-8 bytes, not chars, so 262144 bytes is the ceiling, and a
            // larger body is dropped without notice.
            int byteLength = input.getBytes(StandardCharsets.UTF_8).length;
            if (byteLength <= 256 * 1024) {
                WasmModule coreModule = DirichletRuntime.getInstance().getModule(DirichletRuntime.CORE);
                if (coreModule != null) coreModule.postJson("ad_send_load_loss_notification", input);
            }
        } catch (Throwable ignored) {
        }
    }

    // -9712: core module unavailable; -9717: invalid input or response.
    public static ModuleResult invokeModule(int operation, JSONObject input) {
        if (input == null) return new ModuleResult(-9717);
        try {
            WasmModule coreModule = DirichletRuntime.getInstance().getModule(DirichletRuntime.CORE);
            if (coreModule == null) return new ModuleResult(-9712);

            WasmOutput output = coreModule.invoke(
                    operation,
                    input.toString().getBytes(StandardCharsets.UTF_8));
            // A non-positive status, an empty reply or a reply over 262144 bytes returns the bare
            // status, so a status of 3 with an empty payload gives ModuleResult(3).
            if (output.status <= 0 || output.payload.length == 0 || output.payload.length > 256 * 1024) {
                return new ModuleResult(output.status);
            }

            JSONObject decoded = new JSONObject(new String(output.payload, StandardCharsets.UTF_8));
            // A missing schema_version reads as 0 and is rejected as invalid.
            if (decoded.optInt("schema_version", 0) != 1) {
                return new ModuleResult(-9717);
            }
            return new ModuleResult(output.status, decoded);
        } catch (Throwable ignored) {
            // JSON parse errors and exceptions thrown by the module both map to -9717.
            return new ModuleResult(-9717);
        }
    }

}
