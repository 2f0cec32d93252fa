package com.evdedex.api.response.events;

import com.evdedex.api.exception.BadMessageException;
import com.evdedex.api.response.model.Event;

import org.json.JSONObject;

/**
 * One change of a messaging-event notification (or of a message-history record):
 * {"sequence":12,"originatorId":...,"dialogId":...,"eventId":...,"serverTimestamp":...,"event":{...}}.
 * Callers catch JSONException as well as BadMessageException.
 */
public class ContentEventNotification {

    public static final String SEQUENCE = "sequence";
    public static final String ORIGINATOR_ID = "originatorId";
    public static final String DIALOG_ID = "dialogId";
    public static final String CONVERSATION_ID = "conversationId";
    public static final String EVENT_ID = "eventId";
    public static final String SERVER_TIMESTAMP = "serverTimestamp";
    public static final String EVENT = "event";

    /** the server's ordering number of the event, or -1 when it has none */
    public int sequence;
    public String originatorId;
    /** the dialog the event belongs to; the conversation id when the change names no dialog */
    public String dialogId;
    public String eventId;
    public long serverTimestamp;
    public Event event;

    /**
     * @throws BadMessageException when the change has no event object
     */
    public ContentEventNotification(JSONObject change) throws BadMessageException {
        // The event is checked first, so a change without one throws before any field is set.
        JSONObject eventJson = change.optJSONObject(EVENT);
        if (eventJson == null) {
            throw new BadMessageException("Missing event in change: " + change);
        }
        sequence = change.optInt(SEQUENCE, -1);
        originatorId = change.optString(ORIGINATOR_ID);
        // Falls back to "conversationId", then to an empty string when neither key is present.
        dialogId = change.optString(DIALOG_ID, change.optString(CONVERSATION_ID));
        eventId = change.optString(EVENT_ID);
        // The timestamp is -1 when absent, like sequence.
        serverTimestamp = change.optLong(SERVER_TIMESTAMP, -1);
        // An event of an unknown type still parses, with every other Event field left null.
        event = new Event(eventJson);
    }
}
