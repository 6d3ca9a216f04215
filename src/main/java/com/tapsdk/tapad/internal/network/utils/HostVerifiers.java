package com.tapsdk.tapad.internal.network.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/** Hostname verifiers for the SDK's own HTTPS connections. */
public final class HostVerifiers {

    /** The platform's standard verifier: the certificate must name the host. */
    public static final HostnameVerifier DEFAULT = HttpsURLConnection.getDefaultHostnameVerifier();

    private HostVerifiers() {
    }
}
