/*
 * Callback contract for one ad load, which reports either a loaded instance or an exception.
 */
package com.tapsdk.tapad.internal;

public interface AdLoadCallback {
    void onAdLoaded(AdInstance ad);

    void onError(Exception error);
}
