package com.tapsdk.tapad.internal;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Maps the media_extra_info object of a Core payload to the map handed to the app. */
public final class ExtraInfoMapper {
    private ExtraInfoMapper() {}

    public static HashMap fromJson(JSONObject details) {
        HashMap map = new HashMap();
        JSONObject extra = details == null ? null : details.optJSONObject("media_extra_info");
        if (extra == null) return map;
        for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extra.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
