package com.tapsdk.tapad.internal.runtime;

import java.util.EnumMap;
import java.util.Map;

/** The guest callback id registered for each event of one video. */
public final class VideoCallbackSet {
    public final Map<VideoEvent, Integer> callbackIds = new EnumMap<>(VideoEvent.class);
}
