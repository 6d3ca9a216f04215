/*
 * Holds a single HostAPIImpl reference in a final field, set once at construction.
 */
package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.NonNull;

public final class HostApiHolder {
    @NonNull public final HostAPIImpl hostApi;
    public HostApiHolder(@NonNull HostAPIImpl hostApi) {
        this.hostApi = hostApi;
    }
}
