package com.tapsdk.tapad.internal.runtime;

/** Whoever the runtime reports a guest-started download to; handed to HostAPIImpl at creation. */
public interface DownloadInteractionReporter {
}
