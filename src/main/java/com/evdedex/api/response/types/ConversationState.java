package com.evdedex.api.response.types;

/**
 * The state of the conversation.
 */
public enum ConversationState {
    /**
     * Conversation ended and closed.
     */
    CLOSE,
    /**
     * Conversation is locked and the consumer cannot send a message until it is unlocked.
     */
    LOCKED,
    /**
     * Conversation is currently opened (In a  2 way communication).
     */
    OPEN,
    /**
     * Conversation is pending.
     */
    PENDING,
    /**
     * Conversation is currently in a queue waiting for an agent to join (pick up).
     */
    QUEUED,
    /**
     * Conversation created while offline, not yet known to the server.
     */
    OFFLINE;

    /**
     * @return the state of that name, or null for an empty or unknown one
     */
    public static ConversationState parse(String state) {
        for (ConversationState conversationState : values()) {
            if (conversationState.name().equals(state)) {
                return conversationState;
            }
        }
        return null;
    }
}
