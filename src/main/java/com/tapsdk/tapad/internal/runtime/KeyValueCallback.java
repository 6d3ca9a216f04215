/*
 * Callback interface that receives one key and value string pair per call.
 */
package com.tapsdk.tapad.internal.runtime;

public interface KeyValueCallback {
    void onKeyValue(String key, String value);
}
