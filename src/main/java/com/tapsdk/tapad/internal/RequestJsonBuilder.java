/*
 * Copies an AdRequest's space id, request id and reward fields into a new JSON object.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.AdRequest;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the request details handed to ad_load_instance. */
public final class RequestJsonBuilder {
    private RequestJsonBuilder() {}

    public static JSONObject build(AdRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("space_id", request.spaceId);
        json.put("request_id", request.requestId);
        // A null reward name is sent as an empty string rather than left out.
        json.put("reward_name", request.rewardName == null ? "" : request.rewardName);
        json.put("reward_amount", request.rewardAmount);
        return json;
    }
}
