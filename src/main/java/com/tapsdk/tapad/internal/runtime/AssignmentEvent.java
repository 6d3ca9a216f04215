/*
 * Parses one stored assignment event record from JSON and rejects any malformed field with an
 * IOException, so a constructed instance holds only checked values. The constructor checks the id
 * token, a positive time, one of three delivery states and a non-negative sequence. It then copies
 * the nested event object and passes it to AssignmentStore's validator along with the id and time.
 */
package com.tapsdk.tapad.internal.runtime;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AssignmentEvent {
    public final String eventId;
    public final long eventTimeMs;
    public final String deliveryStatus;
    public final long sequence;
    public final JSONObject event;

    public AssignmentEvent(JSONObject event) throws IOException, JSONException {
        this.eventId = AssignmentStore.requireString(event, "event_id");
        if (!AssignmentStore.isValidToken(eventId)) throw new IOException("invalid assignment event id");

        this.eventTimeMs = AssignmentStore.requireLong(event, "event_time_ms");
        if (eventTimeMs <= 0) throw new IOException("invalid assignment event time");

        this.deliveryStatus = AssignmentStore.requireString(event, "status");
        if (!"ready".equals(deliveryStatus) && !"in_flight".equals(deliveryStatus)
                && !"delivered".equals(deliveryStatus))
            throw new IOException("invalid assignment delivery status");

        this.sequence = AssignmentStore.requireLong(event, "sequence");
        if (sequence < 0) throw new IOException("invalid assignment sequence");

        Object payload = event.opt("event");
        if (!(payload instanceof JSONObject)) throw new IOException("missing assignment event");
        // Reparsing the string form gives this instance its own JSONObject, so later changes to
        // the input record do not reach it.
        this.event = new JSONObject(payload.toString());
        AssignmentStore.validateEvent(this.event, eventId, eventTimeMs);
    }

}
