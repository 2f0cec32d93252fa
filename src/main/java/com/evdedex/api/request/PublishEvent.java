/*
 * Builds an ms.PublishEvent request that carries one of three kinds of event, chosen by Type:
 * message content, a chat state, or an accept status for a list of sequences. Each constructor
 * fills only the fields its kind needs. toJson writes the shared dialog and conversation ids, plus
 * an event object whose keys depend on the type. Delivery metadata, when present, goes on the
 * outer request object rather than inside the body. The nested Response reads the sequence number
 * that the server returns.
 */
package com.evdedex.api.request;

import androidx.annotation.Nullable;

import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo;
import com.evdedex.infra.model.types.ChatState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for a request that represents Publish Event Request
 */
public class PublishEvent extends AbstractRequest {

    /**
     * JSON keys written by toJson and read by the Response parser.
     */
    public static final String DIALOG_ID = "dialogId";
    public static final String CONVERSATION_ID = "conversationId";
    public static final String EVENT = "event";
    public static final String SUBSCRIPTION_ID = "subscriptionId";
    public static final String STATUS = "status";
    public static final String SEQUENCE_LIST = "sequenceList";
    public static final String PUBLISH_EVENT_TYPE = "ms.PublishEvent";
    public static final String SEQUENCE = "sequence";
    public static final String CHAT_TYPE = "chatState";
    public static final String METADATA = "metadata";
    public static final String TYPE = "type";
    public static final String MESSAGE = "message";
    private static final String CONTENT_TYPE = "contentType";
    private static final String EVENT_ID = "eventId";
    private static final String INFO = "info";
    private static final String CONTENT_ID = "contentId";
    private static final String ACTION_ID = "actionId";

    /**
     * Each constructor sets only some of these fields, and toJson reads only those that belong to
     * the chosen type, so the rest may stay null.
     */
    private String dialogId;
    private String conversationId;
    private PublishMessage message;
    private ChatState chatState;
    private Type type;
    private ContentType contentType;
    private String eventId;
    private DeliveryStatusUpdateInfo info;
    private String status;
    /**
     * Must be non-null for an AcceptStatusEvent, because toJson loops over its length.
     */
    int[] sequenceList;

    /**
     * toJson writes chatState only in the ChatStateEvent case; with any other type, chatState is
     * ignored.
     */
    public PublishEvent (String dialogId, String conversationId, Type type, ChatState chatState){
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.chatState = chatState;

    }

    /**
     * Status and sequenceList are read only for AcceptStatusEvent; a non-null info adds top-level
     * metadata.
     */
    public PublishEvent (String dialogId, String conversationId, Type type, String status, int [] sequenceList, @Nullable DeliveryStatusUpdateInfo info){
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.type = type;
        this.status = status;
        this.sequenceList = sequenceList;
        this.info = info;
    }

    /**
     * This object expresses the request to send message.
     */
    public PublishEvent(String dialogId, String conversationId, PublishMessage msg, Type type, ContentType contentType, String eventId, @Nullable DeliveryStatusUpdateInfo info) {
        // msg, contentType and eventId are read in the ContentEvent case, so all three must be
        // non-null there.
        this.dialogId=dialogId;
        this.conversationId = conversationId;
        this.message = msg;
        this.contentType = contentType;
        this.type = type;
        this.eventId = eventId;
        this.info = info;
    }

    /**
     * Sends in the conversation's main dialog: the dialog id is the conversation id.
     */
    public PublishEvent(String conversationId, PublishMessage msg, Type type, ContentType contentType, String eventId) {
        // Passing null for info means no metadata key is written.
        this(conversationId, conversationId, msg, type, contentType, eventId, null);
    }

    @Override
    public String getMessageType() {
        return PUBLISH_EVENT_TYPE;
    }

    @Override
    protected void toJson(JSONObject jsonObject) throws JSONException {
        // body holds the ids and the event; jsonObject is the outer envelope that receives body
        // and, optionally, metadata.
        JSONObject body = new JSONObject();
        body.put(DIALOG_ID, dialogId);
        body.put(CONVERSATION_ID, conversationId);
        JSONObject eventJson = new JSONObject();
        // type must not be null, because both name() and the switch fail on null. The event's type
        // value is the constant's exact name, e.g. "ContentEvent".
        eventJson.put(TYPE, type.name());
        switch (type)
        {
            case ChatStateEvent:
                eventJson.put(CHAT_TYPE, chatState.name());
                break;
            case AcceptStatusEvent:
                eventJson.put(STATUS, status);
                JSONArray list = new JSONArray();
                // Copies the ints in order; for example, {3, 4} becomes [3,4].
                for (int i=0; i<sequenceList.length; i++) {
                    list.put(sequenceList[i]);
                }
                eventJson.put(SEQUENCE_LIST, list);
                if (info != null) {
                    // Metadata is attached to the outer object, as a sibling of body, not inside
                    // the event.
                    jsonObject.put((METADATA), info.getMetadata());
                }
                break;
            case ContentEvent:
                eventJson.put(CONTENT_TYPE, contentType.getText());
                eventJson.put(MESSAGE, message.getMessage());
                // eventId sits in body next to event, not inside the event object.
                body.put(EVENT_ID, eventId);
                if (info != null) {
                    jsonObject.put((METADATA), info.getMetadata());
                }
                break;
            // Every Type constant has its own case, so this branch adds nothing beyond the type
            // name.
            default:
                break;
        }
        body.put(EVENT, eventJson);
        jsonObject.put("body", body);
    }

    public enum Type{
        ContentEvent,
        ChatStateEvent,
        AcceptStatusEvent
    }

    /**
     * Parses the server's reply to a publish event, exposing the assigned sequence through
     * getBody.
     */
    public static class Response extends AbstractResponse<Response.Body> {
        /** the response from server received on Publish Event Request */

        public static final String PUBLISH_EVENT_RESPONSE_TYPE = "ms.PublishEventResponse";

        Body body = new Body();

        /**
         * creates an instance Publish Event Response
         * @param jsonObject the JSONObject with a response from the servers
         * @throws JSONException thrown on parsing error
         */
        public Response(JSONObject jsonObject) throws JSONException {
            super(jsonObject);

            // getJSONObject throws JSONException when "body" is missing or is not an object.
            JSONObject body  = jsonObject.getJSONObject("body");

            if (body != null) {
                // sequence is -1 when the body has no usable sequence value.
                this.body.sequence = body.optInt(SEQUENCE, -1);
            }
        }

        /**
         * @return the request body
         */
        @Override
        public Body getBody() {
            return body;
        }

        public static class Body {
            public int sequence;

        }
    }
}
