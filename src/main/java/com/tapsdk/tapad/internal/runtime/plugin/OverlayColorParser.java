package com.tapsdk.tapad.internal.runtime.plugin;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * Reads an overlay payload, a JSON object such as {"scrimColor":"#99000000",
 * "backgroundColor":"#FFFFFFFF"}; missing or unreadable values keep their defaults.
 */
public final class OverlayColorParser {
    /** How an overlay's window looks: the dim behind it and its own background. */
    public static final class Spec {
        public int scrimColor = 0x99000000;
        public int backgroundColor = Color.TRANSPARENT;
    }

    private OverlayColorParser() {}

    public static Spec parse(String payload) {
        Spec spec = new Spec();
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (Exception e) {
            return spec;
        }
        spec.scrimColor = parseColor(json.opt("scrimColor"), spec.scrimColor);
        spec.backgroundColor = parseColor(json.opt("backgroundColor"), spec.backgroundColor);
        return spec;
    }

    /** A colour given as "#RRGGBB", "#AARRGGBB", a colour name or an ARGB number. */
    public static int parseColor(Object value, int fallback) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Color.parseColor(((String) value).trim());
            } catch (IllegalArgumentException ignored) {
            }
        }
        return fallback;
    }
}
