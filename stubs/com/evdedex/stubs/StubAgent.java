/*
 * Stands in for an agent working the EvdeDex brand's conversations (the agent's workspace): tests
 * and the example drive it to open a conversation, send a message, type, close a conversation, open a cobrowse dialog
 * or a post-conversation survey dialog and leave a proactive message, and read what the consumer sent. Each action changes the stub's
 * state and pushes the notifications it causes to the consumer's subscriptions.
 */
package com.evdedex.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class StubAgent {

    private final StubState state;
    private final String id = StubState.newId();

    StubAgent(StubState state) {
        this.state = state;
    }

    public String id() {
        return id;
    }

    /** @return the consumer's open conversation, or null */
    public String openConversationOf(String consumerId) {
        synchronized (state) {
            StubState.Conversation conversation = state.openConversationOf(consumerId);
            return conversation == null ? null : conversation.id;
        }
    }

    /** Opens a conversation with the consumer (the agent reaches out first) and joins it. @return its id */
    public String openConversation(String consumerId) throws JSONException {
        synchronized (state) {
            StubState.Consumer consumer = state.consumers.get(consumerId);
            if (consumer == null || state.openConversationOf(consumerId) != null) {
                throw new IllegalStateException("No consumer " + consumerId + " without an open conversation");
            }
            StubState.Conversation conversation = new StubState.Conversation(consumer.brandId, consumerId);
            conversation.agentId = id;
            state.conversations.put(conversation.id, conversation);
            state.conversationChanged(conversation);
            return conversation.id;
        }
    }

    /** Sends a text message; the agent joins the conversation first if needed. @return its sequence */
    public int sendMessage(String conversationId, String text) throws JSONException {
        synchronized (state) {
            StubState.Conversation conversation = open(conversationId);
            JSONObject change = conversation.addEvent(id, null, new JSONObject().put("type", "ContentEvent")
                    .put("contentType", "text/plain").put("message", text));
            state.eventAdded(conversation, change);
            return change.getInt("sequence");
        }
    }

    /** Sends the agent's chat state: COMPOSING while typing, ACTIVE after. */
    public void setTyping(String conversationId, boolean typing) throws JSONException {
        synchronized (state) {
            StubState.Conversation conversation = open(conversationId);
            JSONObject change = new JSONObject()
                    .put("sequence", -1)
                    .put("originatorId", id)
                    .put("dialogId", conversation.id)
                    .put("conversationId", conversation.id)
                    .put("serverTimestamp", System.currentTimeMillis())
                    .put("event", new JSONObject().put("type", "ChatStateEvent")
                            .put("chatState", typing ? "COMPOSING" : "ACTIVE"));
            state.eventAdded(conversation, change);
        }
    }

    public void closeConversation(String conversationId) throws JSONException {
        synchronized (state) {
            StubState.Conversation conversation = open(conversationId);
            conversation.close("AGENT");
            state.conversationChanged(conversation);
        }
    }

    /** Opens a cobrowse dialog in the conversation. @return the dialog id */
    public String openCobrowseDialog(String conversationId, JSONObject metaData) throws JSONException {
        synchronized (state) {
            StubState.Conversation conversation = open(conversationId);
            StubState.Dialog dialog = new StubState.Dialog(StubState.newId(), "OTHER", "COBROWSE");
            dialog.metaData = metaData;
            conversation.dialogs.add(dialog);
            state.conversationChanged(conversation);
            return dialog.id;
        }
    }

    /**
     * The agent's part of the conversation ends with a post-conversation survey: the main dialog
     * closes and a POST_SURVEY dialog opens. @return the survey dialog's id
     */
    public String openPostSurveyDialog(String conversationId) throws JSONException {
        synchronized (state) {
            StubState.Conversation conversation = open(conversationId);
            StubState.Dialog main = conversation.dialog(conversationId);
            if (main != null && "OPEN".equals(main.state)) {
                main.state = "CLOSE";
                main.endTs = System.currentTimeMillis();
                main.closedBy = "AGENT";
            }
            StubState.Dialog survey = new StubState.Dialog(StubState.newId(), "POST_SURVEY", "MESSAGING");
            conversation.dialogs.add(survey);
            state.conversationChanged(conversation);
            return survey.id;
        }
    }

    /** @return the dialog's state ("OPEN", "CLOSE"), or null when the conversation has no such dialog */
    public String dialogState(String conversationId, String dialogId) {
        synchronized (state) {
            StubState.Conversation conversation = state.conversations.get(conversationId);
            StubState.Dialog dialog = conversation == null ? null : conversation.dialog(dialogId);
            return dialog == null ? null : dialog.state;
        }
    }

    /** Leaves a proactive message for the consumer, served by the pusher's pending-messages lookup. */
    public void sendProactiveMessage(String consumerId, String text) throws JSONException {
        synchronized (state) {
            StubState.Consumer consumer = state.consumers.get(consumerId);
            if (consumer == null) {
                throw new IllegalArgumentException("No consumer " + consumerId);
            }
            consumer.pendingProactiveMessages.add(new JSONObject().put("id", StubState.newId())
                    .put("brandId", consumer.brandId).put("message", text)
                    .put("createdAt", System.currentTimeMillis()));
        }
    }

    /** @return the texts of the conversation's messages, in sequence order, each as "originatorId: text" */
    public List<String> messages(String conversationId) {
        synchronized (state) {
            List<String> messages = new ArrayList<>();
            StubState.Conversation conversation = state.conversations.get(conversationId);
            if (conversation != null) {
                for (JSONObject change : conversation.events) {
                    JSONObject event = change.optJSONObject("event");
                    if (event != null && "ContentEvent".equals(event.optString("type"))) {
                        messages.add(change.optString("originatorId") + ": " + event.optString("message"));
                    }
                }
            }
            return messages;
        }
    }

    /** @return the consumer's last chat state in the conversation, or null */
    public String consumerChatState(String conversationId) {
        synchronized (state) {
            StubState.Conversation conversation = state.conversations.get(conversationId);
            return conversation == null ? null : conversation.consumerChatState;
        }
    }

    private StubState.Conversation open(String conversationId) throws JSONException {
        StubState.Conversation conversation = state.conversations.get(conversationId);
        if (conversation == null || !"OPEN".equals(conversation.state)) {
            throw new IllegalStateException("No open conversation " + conversationId);
        }
        if (conversation.agentId == null) {
            conversation.agentId = id;
            state.conversationChanged(conversation);
        }
        return conversation;
    }
}
