package com.evdedex.api.response.types;

/**
 * The state of a dialog. It follows ConversationState, and it is stored by ordinal, so new values
 * go at the end.
 */
public enum DialogState {
    CLOSE,
    LOCKED,
    OPEN,
    PENDING,
    QUEUED,
    OFFLINE;

    /**
     * @return the state of that name, or null for an empty or unknown one
     */
    public static DialogState parse(String state) {
        for (DialogState dialogState : values()) {
            if (dialogState.name().equals(state)) {
                return dialogState;
            }
        }
        return null;
    }

    /**
     * @return the dialog state matching a conversation state, or null for null
     */
    public static DialogState parse(ConversationState conversationState) {
        // Maps by name, not ordinal, so the two enums may order their values differently; a name
        // missing here gives null.
        return conversationState == null ? null : parse(conversationState.name());
    }
}
