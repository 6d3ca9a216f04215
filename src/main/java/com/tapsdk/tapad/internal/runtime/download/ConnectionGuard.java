package com.tapsdk.tapad.internal.runtime.download;

import java.net.HttpURLConnection;

/** Asked right before each connect; false abandons the connection. */
public interface ConnectionGuard {
    boolean shouldConnect(HttpURLConnection connection);
}
