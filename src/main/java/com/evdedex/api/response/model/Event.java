/*
 * Turns one messaging-event JSON object into public fields, chosen by its "type". The constructor
 * reads the type first and returns at once for an unknown one, so every other field stays null.
 * Each known type then fills only its own fields: content type and message, chat state, or status
 * and sequence list. Both enum lookups go through parseEnum, which matches exact constant names.
 */
package com.evdedex.api.response.model;

import com.evdedex.api.request.message.BasePublishMessage;
import com.evdedex.api.request.message.FilePublishMessage;
import com.evdedex.api.request.message.TextPublishMessage;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The event of a messaging-event change, in the shape PublishEvent sends it:
 * {"type":"ContentEvent","contentType":"text/plain","message":...},
 * {"type":"ChatStateEvent","chatState":"COMPOSING"} or
 * {"type":"AcceptStatusEvent","status":"READ","sequenceList":[3,5]}.
 * Fields an event type does not carry stay null.
 */
public class Event {

    public static final String TYPE = "type";
    public static final String CONTENT_TYPE = "contentType";
    public static final String MESSAGE = "message";
    public static final String CHAT_STATE = "chatState";
    public static final String STATUS = "status";
    public static final String SEQUENCE_LIST = "sequenceList";

    /** null for a type this SDK does not know */
    public Types type;
    public ContentType contentType;
    public BasePublishMessage message;
    public ChatState chatState;
    public String status;
    public int[] sequenceList;

    public Event(JSONObject eventJson) {
        // optString gives "" for a missing "type", which matches no constant, so type stays null.
        type = parseEnum(Types.class, eventJson.optString(TYPE));
        if (type == null) {
            return;
        }
        switch (type) {
            case ContentEvent:
                contentType = ContentType.fromText(eventJson.optString(CONTENT_TYPE));
                JSONObject fileMessage = eventJson.optJSONObject(MESSAGE);
                // Only a hosted file whose "message" is an object becomes a file message; any
                // other content, or a file event without an object message, is read as text
                // through optString.
                if (contentType == ContentType.hosted_file && fileMessage != null) {
                    message = new FilePublishMessage(fileMessage);
                } else {
                    message = new TextPublishMessage(eventJson.optString(MESSAGE));
                }
                break;
            case ChatStateEvent:
                chatState = parseEnum(ChatState.class, eventJson.optString(CHAT_STATE));
                break;
            case AcceptStatusEvent:
                status = eventJson.optString(STATUS);
                JSONArray list = eventJson.optJSONArray(SEQUENCE_LIST);
                // A missing "sequenceList" gives an empty array rather than null.
                sequenceList = new int[list == null ? 0 : list.length()];
                for (int i = 0; i < sequenceList.length; i++) {
                    // An element that is not a number becomes -1; for example, [3,"x"] gives {3,
                    // -1}.
                    sequenceList[i] = list.optInt(i, -1);
                }
                break;
        }
    }

    /**
     * This is an exact, case-sensitive name match that returns null for null or unknown names
     * instead of throwing as Enum.valueOf would.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> enumClass, String name) {
        for (E value : enumClass.getEnumConstants()) {
            if (value.name().equals(name)) {
                return value;
            }
        }
        return null;
    }

    public enum Types {
        ContentEvent,
        ChatStateEvent,
        AcceptStatusEvent
    }
}
