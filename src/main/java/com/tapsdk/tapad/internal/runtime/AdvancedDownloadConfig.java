package com.tapsdk.tapad.internal.runtime;

import java.util.ArrayList;
import java.util.List;

/** The mirrors of an advanced download still valid at start, with their expiries in epoch seconds. */
final class AdvancedDownloadConfig {

    final List<String> urls = new ArrayList<>();
    final List<Long> expiries = new ArrayList<>();
    /** The plan gave a "urls" list. */
    final boolean hasUrlList;
    /** The plan gave expiries, so the host's timeout limits apply. */
    final boolean negotiated;

    AdvancedDownloadConfig(boolean hasUrlList, boolean negotiated) {
        this.hasUrlList = hasUrlList;
        this.negotiated = negotiated;
    }
}
