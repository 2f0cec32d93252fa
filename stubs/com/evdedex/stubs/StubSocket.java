/*
 * Stands in for one consumer's socket to the EvdeDex messaging service (AMS): it answers each
 * request frame {"kind":"req","id","type","body"} with a reply {"kind":"resp","reqId","code","type",
 * "body"} from the state it changes, and pushes notifications {"kind":"notification","type","body"}
 * ("cqm.ExConversationChangeNotification", "ms.MessagingEventNotification") to its subscriptions.
 */
package com.evdedex.stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class StubSocket extends WebSocketListener {

    static final String STEP_UP_FAILED = "Consumer step up failed.  User already has open conversation";

    private final StubState state;
    private final StubState.Consumer consumer;
    private volatile WebSocket webSocket;
    /** subscription id -> the conversation states it asked for */
    private final Map<String, Set<String>> conversationSubscriptions = new LinkedHashMap<>();
    private final Set<String> subscribedDialogs = new HashSet<>();

    StubSocket(StubState state, StubState.Consumer consumer) {
        this.state = state;
        this.consumer = consumer;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.webSocket = webSocket;
        synchronized (state) {
            state.sockets.add(this);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        this.webSocket = webSocket;
        synchronized (state) {
            long requestId = -1;
            String type = "";
            try {
                JSONObject frame = new JSONObject(text);
                requestId = frame.optLong("id", -1);
                type = frame.optString("type");
                handle(requestId, type, frame.optJSONObject("body"));
            } catch (JSONException | RuntimeException e) {
                reply(requestId, 400, type + "Response", "Bad request: " + e.getMessage());
            }
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        closed();
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        closed();
    }

    private void closed() {
        synchronized (state) {
            state.sockets.remove(this);
        }
    }

    private void handle(long requestId, String type, JSONObject body) throws JSONException {
        if (body == null) {
            body = new JSONObject();
        }
        switch (type) {
            case "cqm.SubscribeExConversations":
                subscribeConversations(requestId, body);
                break;
            case "cm.ConsumerRequestConversation":
                requestConversation(requestId);
                break;
            case "ms.PublishEvent":
                publishEvent(requestId, body);
                break;
            case "ms.SubscribeMessagingEvents":
                subscribeMessagingEvents(requestId, body);
                break;
            case "cm.UpdateConversationField":
                updateConversationField(requestId, body);
                break;
            default:
                reply(requestId, 400, "GenericResponse", "Unknown request type " + type);
        }
    }

    private void subscribeConversations(long requestId, JSONObject body) throws JSONException {
        String consumerId = body.optString("consumerId");
        if (!consumerId.isEmpty() && !consumerId.equals(consumer.id)) {
            reply(requestId, 403, "cqm.SubscribeExConversationsResponse", "Not this consumer's conversations");
            return;
        }
        Set<String> states = new HashSet<>();
        JSONArray convState = body.optJSONArray("convState");
        for (int i = 0; convState != null && i < convState.length(); i++) {
            states.add(convState.getString(i));
        }
        String subscriptionId = StubState.newId();
        conversationSubscriptions.put(subscriptionId, states);
        reply(requestId, 200, "cqm.SubscribeExConversationsResponse", new JSONObject().put("subscriptionId", subscriptionId));
        // The first notification is the snapshot of the matching conversations, even if empty.
        JSONArray changes = new JSONArray();
        for (StubState.Conversation conversation : state.conversations.values()) {
            if (consumer.id.equals(conversation.consumerId) && matches(states, conversation)) {
                changes.put(upsert(conversation));
            }
        }
        push("cqm.ExConversationChangeNotification", new JSONObject()
                .put("subscriptionId", subscriptionId).put("changes", changes));
    }

    private void requestConversation(long requestId) throws JSONException {
        if (state.openConversationOf(consumer.id) != null) {
            reply(requestId, 400, "cm.RequestConversationResponse", "User already has open conversation");
            return;
        }
        StubState.Conversation conversation = new StubState.Conversation(consumer.brandId, consumer.id);
        state.conversations.put(conversation.id, conversation);
        reply(requestId, 200, "cm.RequestConversationResponse",
                new JSONObject().put("conversationId", conversation.id).put("dialogId", conversation.id));
        state.conversationChanged(conversation);
    }

    private void publishEvent(long requestId, JSONObject body) throws JSONException {
        StubState.Conversation conversation = state.conversations.get(body.optString("conversationId"));
        if (conversation == null) {
            conversation = state.conversationOfDialog(body.optString("dialogId"));
        }
        if (conversation == null || !consumer.id.equals(conversation.consumerId)) {
            reply(requestId, 404, "ms.PublishEventResponse", "No such conversation");
            return;
        }
        JSONObject event = body.getJSONObject("event");
        if ("ChatStateEvent".equals(event.optString("type"))) {
            conversation.consumerChatState = event.optString("chatState");
            reply(requestId, 200, "ms.PublishEventResponse", new JSONObject());
            return;
        }
        if (!"OPEN".equals(conversation.state)) {
            reply(requestId, 400, "ms.PublishEventResponse", "Conversation is closed");
            return;
        }
        JSONObject change = conversation.addEvent(consumer.id, body.optString("eventId", null), event);
        reply(requestId, 200, "ms.PublishEventResponse", new JSONObject().put("sequence", change.getInt("sequence")));
        state.eventAdded(conversation, change);
    }

    private void subscribeMessagingEvents(long requestId, JSONObject body) throws JSONException {
        String dialogId = body.optString("dialogId");
        StubState.Conversation conversation = state.conversationOfDialog(dialogId);
        if (conversation == null || !consumer.id.equals(conversation.consumerId)) {
            reply(requestId, 404, "GenericSubscribeResponse", "No such dialog");
            return;
        }
        subscribedDialogs.add(dialogId);
        reply(requestId, 200, "GenericSubscribeResponse", new JSONObject().put("subscriptionId", StubState.newId()));
        int fromSeq = Math.max(0, body.optInt("fromSeq", 0));
        JSONArray changes = new JSONArray();
        for (int i = fromSeq; i < conversation.events.size(); i++) {
            changes.put(conversation.events.get(i));
        }
        if (changes.length() > 0) {
            pushMessagingEvents(dialogId, changes);
        }
    }

    private void updateConversationField(long requestId, JSONObject body) throws JSONException {
        String type = "cm.UpdateConversationFieldResponse";
        StubState.Conversation conversation = state.conversations.get(body.optString("conversationId"));
        if (conversation == null) {
            reply(requestId, 404, type, "No such conversation");
            return;
        }
        JSONArray fields = body.getJSONArray("conversationField");
        String added = null;
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if ("ParticipantsChange".equals(field.optString("field")) && "ADD".equals(field.optString("type"))
                    && "CONSUMER".equals(field.optString("role"))) {
                added = field.getString("userId");
            } else if ("DialogChange".equals(field.optString("field"))) {
                JSONObject dialogJson = field.getJSONObject("dialog");
                StubState.Dialog dialog = conversation.dialog(dialogJson.optString("dialogId"));
                if (dialog == null) {
                    reply(requestId, 404, type, "No such dialog");
                    return;
                }
                dialog.metaData = dialogJson.optJSONObject("metaData");
                if ("CLOSE".equals(dialogJson.optString("state")) && "OPEN".equals(dialog.state)) {
                    dialog.state = "CLOSE";
                    dialog.endTs = System.currentTimeMillis();
                    dialog.closedBy = "CONSUMER";
                }
            }
        }
        if (added != null) {
            // Step up: the conversation moves to the consumer now signed in on this socket.
            if (!added.equals(consumer.id) || state.openConversationOf(added) != null) {
                reply(requestId, 400, type, STEP_UP_FAILED);
                return;
            }
            conversation.consumerId = added;
        }
        reply(requestId, 200, type, "OK");
        state.conversationChanged(conversation);
    }

    private static boolean matches(Set<String> states, StubState.Conversation conversation) {
        return states.isEmpty() || states.contains(conversation.state);
    }

    private static JSONObject upsert(StubState.Conversation conversation) throws JSONException {
        return new JSONObject().put("type", "UPSERT").put("result", new JSONObject()
                .put("convId", conversation.id)
                .put("conversationDetails", conversation.details()));
    }

    void pushConversationChange(StubState.Conversation conversation) throws JSONException {
        if (!consumer.id.equals(conversation.consumerId)) {
            return;
        }
        for (Map.Entry<String, Set<String>> subscription : conversationSubscriptions.entrySet()) {
            if (matches(subscription.getValue(), conversation)) {
                push("cqm.ExConversationChangeNotification", new JSONObject()
                        .put("subscriptionId", subscription.getKey())
                        .put("changes", new JSONArray().put(upsert(conversation))));
            }
        }
    }

    void pushMessagingEvents(String dialogId, JSONArray changes) throws JSONException {
        if (subscribedDialogs.contains(dialogId)) {
            push("ms.MessagingEventNotification", new JSONObject().put("changes", changes));
        }
    }

    private void reply(long requestId, int code, String type, Object body) {
        try {
            send(new JSONObject().put("kind", "resp").put("reqId", requestId).put("code", code)
                    .put("type", type).put("body", body));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void push(String type, JSONObject body) throws JSONException {
        send(new JSONObject().put("kind", "notification").put("type", type).put("body", body));
    }

    private void send(JSONObject frame) {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.send(frame.toString());
        }
    }
}
