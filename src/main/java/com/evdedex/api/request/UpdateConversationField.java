/*
 * Builds a cm.UpdateConversationField request in one of two shapes, chosen by which constructor
 * ran. The dialog constructor leaves field and fields null, and the participants constructor
 * leaves dialogId null. toJson branches on dialogId alone. Either way, the entries go into a
 * "conversationField" array inside the inherited body, next to conversationId.
 */
package com.evdedex.api.request;

import com.evdedex.messaging.model.ConversationField;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Changes fields of a conversation: its participants ({"field":"ParticipantsChange","type":"ADD" or
 * "REMOVE","userId","role"}), or one of its dialogs ({"field":"DialogChange","type":"UPDATE",
 * "dialog":{"dialogId","state":"CLOSE","metaData"}}), which closes it with that metadata.
 */
public class UpdateConversationField extends AbstractRequest {

    public static final String UPDATE_CONVERSATION_FIELD_TYPE = "cm.UpdateConversationField";
    private static final String DIALOG_CHANGE = "DialogChange";
    private static final String UPDATE = "UPDATE";
    private static final String CLOSE = "CLOSE";

    private final String conversationId;
    private final String field;
    private final ArrayList<ConversationField> fields;
    private final String dialogId;
    private final JSONObject dialogMetadata;

    /**
     * Closes the dialog with this metadata.
     */
    public UpdateConversationField(String dialogId, String conversationId, JSONObject metadata) {
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.dialogMetadata = metadata;
        // These nulls mark the dialog-close shape.
        this.field = null;
        this.fields = null;
    }

    /**
     * Sends each field as {"field": field, "type", "userId", "role"}; field is the kind of change,
     * e.g. "ParticipantsChange".
     */
    public UpdateConversationField(String conversationId, String field, ArrayList<ConversationField> fields) {
        this.conversationId = conversationId;
        // A null dialogId sends toJson into the participants branch.
        this.dialogId = null;
        this.dialogMetadata = null;
        this.field = field;
        this.fields = fields;
    }

    @Override
    protected String getMessageType() {
        return UPDATE_CONVERSATION_FIELD_TYPE;
    }

    @Override
    protected void toJson(JSONObject jsonObject) throws JSONException {
        body.put("conversationId", conversationId);
        // Any non-null dialogId builds a dialog close.
        if (dialogId != null) {
            JSONObject dialog = new JSONObject();
            dialog.put("dialogId", dialogId);
            dialog.put("state", CLOSE);
            // With org.json, putting a null value removes the key, so null metadata leaves the
            // dialog without metaData.
            dialog.put("metaData", dialogMetadata);
            JSONObject field = new JSONObject();
            field.put("field", DIALOG_CHANGE);
            field.put("type", UPDATE);
            field.put("dialog", dialog);
            // The close is sent as a one-element array.
            body.put("conversationField", new JSONArray().put(field));
        } else {
            JSONArray conversationFields = new JSONArray();
            // Each ConversationField becomes one entry, and all entries share the same field name.
            // For example, field "ParticipantsChange" with two fields gives two entries, each
            // {"field":"ParticipantsChange","type":...,"userId":...,"role":...}.
            for (ConversationField conversationField : fields) {
                JSONObject json = new JSONObject();
                json.put("field", field);
                json.put("type", conversationField.getType());
                json.put("userId", conversationField.getUserId());
                json.put("role", conversationField.getRole());
                conversationFields.put(json);
            }
            // An empty list sends an empty array.
            body.put("conversationField", conversationFields);
        }
        jsonObject.put(BODY, body);
    }
}
