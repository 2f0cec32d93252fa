package com.evdedex.infra;

/**
 * Which conversations the history shows: open ones, closed ones, or all.
 */
public enum LPConversationsHistoryStateToDisplay {
    OPEN,
    CLOSE,
    /**
     * ALL is the default in ConversationViewParams.
     */
    ALL
}
