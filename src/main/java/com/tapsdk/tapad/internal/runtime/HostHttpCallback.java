package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Gives the guest the outcome of its HTTP request: result 0 with the status, message and body of
 * any HTTP response; 1 for a request that could not be built; 2 for a failed exchange; 3 for a
 * timeout. (6, a host outside the preview allow-list, is answered by HostAPIImpl itself.)
 */
final class HostHttpCallback {

    static final int RESULT_OK = 0;
    static final int RESULT_BAD_REQUEST = 1;
    static final int RESULT_NETWORK_ERROR = 2;
    static final int RESULT_TIMEOUT = 3;

    private final HostAPIImpl host;

    HostHttpCallback(HostAPIImpl host) {
        this.host = host;
    }

    void onResponse(int requestId, int status, String message, byte[] body) {
        host.dispatchHttpResponse(requestId, RESULT_OK, status, message, body);
    }

    void onFailure(int requestId, IOException error) {
        onFailure(requestId, error instanceof InterruptedIOException
                ? RESULT_TIMEOUT : RESULT_NETWORK_ERROR, error);
    }

    void onFailure(int requestId, int result, Exception error) {
        host.dispatchHttpResponse(requestId, result, 0, error.getMessage(), new byte[0]);
    }
}
