/*
 * Stands in for the stores of the EvdeDex services: brands and their service domains (LPTag),
 * consumers and their tokens (identity service), conversations with their dialogs and ordered
 * message sequences (messaging service and history), pending proactive messages (pusher), and the
 * sockets with their subscriptions. Ids are assigned here. Callers hold the lock of this object.
 */
package com.evdedex.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StubState {

    static final String[] SERVICE_NAMES = {"asyncMessagingEnt", "idp", "msgHist", "pusher"};

    final Map<String, Map<String, String>> brandServices = new LinkedHashMap<>();
    final Map<String, Consumer> consumers = new LinkedHashMap<>();
    final Map<String, Consumer> consumersByToken = new LinkedHashMap<>();
    final Map<String, Consumer> consumersByIdentity = new LinkedHashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final List<StubSocket> sockets = new ArrayList<>();

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static final class Consumer {
        final String id = newId();
        final String brandId;
        final List<JSONObject> pendingProactiveMessages = new ArrayList<>();

        Consumer(String brandId) {
            this.brandId = brandId;
        }
    }

    static final class Dialog {
        final String id;
        final String type;
        final String channelType;
        final long creationTs = System.currentTimeMillis();
        String state = "OPEN";
        long endTs = -1;
        String closedBy;
        JSONObject metaData;

        Dialog(String id, String type, String channelType) {
            this.id = id;
            this.type = type;
            this.channelType = channelType;
        }
    }

    static final class Conversation {
        final String id = newId();
        final String brandId;
        String consumerId;
        String agentId;
        String state = "OPEN";
        final long startTs = System.currentTimeMillis();
        long endTs = -1;
        String closeReason;
        /** the consumer's last chat state (COMPOSING, ACTIVE, ...), seen by the agent */
        String consumerChatState;
        final List<Dialog> dialogs = new ArrayList<>();
        /** the message events of the main dialog; index = sequence */
        final List<JSONObject> events = new ArrayList<>();

        Conversation(String brandId, String consumerId) {
            this.brandId = brandId;
            this.consumerId = consumerId;
            dialogs.add(new Dialog(id, "MAIN", "MESSAGING"));
        }

        Dialog dialog(String dialogId) {
            for (Dialog dialog : dialogs) {
                if (dialog.id.equals(dialogId)) {
                    return dialog;
                }
            }
            return null;
        }

        /** Appends an event to the sequence and returns the change as notifications carry it. */
        JSONObject addEvent(String originatorId, String eventId, JSONObject event) throws JSONException {
            JSONObject change = new JSONObject()
                    .put("sequence", events.size())
                    .put("originatorId", originatorId)
                    .put("dialogId", id)
                    .put("conversationId", id)
                    .put("eventId", eventId != null ? eventId : newId())
                    .put("serverTimestamp", System.currentTimeMillis())
                    .put("event", event);
            events.add(change);
            return change;
        }

        void close(String reason) {
            state = "CLOSE";
            closeReason = reason;
            endTs = System.currentTimeMillis();
            for (Dialog dialog : dialogs) {
                if ("OPEN".equals(dialog.state)) {
                    dialog.state = "CLOSE";
                    dialog.endTs = endTs;
                    dialog.closedBy = reason;
                }
            }
        }

        /** The conversation as the messaging service describes it (UMS "conversationDetails"). */
        JSONObject details() throws JSONException {
            JSONArray participants = new JSONArray()
                    .put(new JSONObject().put("id", consumerId).put("role", "CONSUMER"));
            if (agentId != null) {
                participants.put(new JSONObject().put("id", agentId).put("role", "ASSIGNED_AGENT"));
            }
            JSONArray dialogsJson = new JSONArray();
            for (Dialog dialog : dialogs) {
                JSONArray dialogParticipants = new JSONArray().put(consumerId);
                if (agentId != null) {
                    dialogParticipants.put(agentId);
                }
                JSONObject json = new JSONObject()
                        .put("dialogId", dialog.id)
                        .put("dialogType", dialog.type)
                        .put("channelType", dialog.channelType)
                        .put("state", dialog.state)
                        .put("open", "OPEN".equals(dialog.state))
                        .put("participants", dialogParticipants)
                        .put("creationTs", dialog.creationTs);
                if (dialog.endTs > 0) {
                    json.put("endTs", dialog.endTs).put("closedBy", dialog.closedBy);
                }
                if (dialog.metaData != null) {
                    json.put("metaData", dialog.metaData);
                }
                dialogsJson.put(json);
            }
            JSONObject json = new JSONObject()
                    .put("convId", id)
                    .put("brandId", brandId)
                    .put("state", state)
                    .put("stage", state)
                    .put("startTs", startTs)
                    .put("participants", participants)
                    .put("ttr", new JSONObject().put("ttrType", "NORMAL").put("value", 600))
                    .put("dialogs", dialogsJson);
            if (endTs > 0) {
                json.put("endTs", endTs).put("closeReason", closeReason);
            }
            return json;
        }
    }

    /** The consumer known by that identity (auth key or JWT), made the first time; a new anonymous one for none. */
    Consumer consumerOf(String brandId, String identity) {
        Consumer consumer = identity.isEmpty() ? null : consumersByIdentity.get(brandId + "/" + identity);
        if (consumer == null) {
            consumer = new Consumer(brandId);
            consumers.put(consumer.id, consumer);
            if (!identity.isEmpty()) {
                consumersByIdentity.put(brandId + "/" + identity, consumer);
            }
        }
        return consumer;
    }

    Consumer consumerOfToken(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return consumersByToken.get(authorization.substring(7).trim());
    }

    Conversation openConversationOf(String consumerId) {
        for (Conversation conversation : conversations.values()) {
            if (consumerId.equals(conversation.consumerId) && "OPEN".equals(conversation.state)) {
                return conversation;
            }
        }
        return null;
    }

    Conversation conversationOfDialog(String dialogId) {
        for (Conversation conversation : conversations.values()) {
            if (conversation.dialog(dialogId) != null) {
                return conversation;
            }
        }
        return null;
    }

    /** Pushes the conversation's new state to the subscriptions of its consumer. */
    void conversationChanged(Conversation conversation) throws JSONException {
        for (StubSocket socket : sockets) {
            socket.pushConversationChange(conversation);
        }
    }

    /** Pushes a new event of the conversation's main dialog to the sockets subscribed to it. */
    void eventAdded(Conversation conversation, JSONObject change) throws JSONException {
        for (StubSocket socket : sockets) {
            socket.pushMessagingEvents(conversation.id, new JSONArray().put(change));
        }
    }
}
