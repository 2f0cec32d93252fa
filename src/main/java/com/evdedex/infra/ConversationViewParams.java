package com.evdedex.infra;

import com.evdedex.infra.model.LPWelcomeMessage;

/**
 * How the host app shows the conversation: which history to show, how far back, and the welcome
 * message. The defaults show all history without a time filter and the welcome message from the
 * resources.
 */
public class ConversationViewParams {

    /**
     * Whether the history's day limit counts from a conversation's end or from its start.
     */
    public enum HistoryConversationMaxDaysDateType {
        startConversationDate,
        endConversationDate
    }

    private LPConversationsHistoryStateToDisplay mHistoryConversationsStateToDisplay = LPConversationsHistoryStateToDisplay.ALL;
    private HistoryConversationMaxDaysDateType mHistoryConversationMaxDaysType = HistoryConversationMaxDaysDateType.startConversationDate;
    /**
     * -1 means no day limit.
     */
    private int mHistoryConversationsMaxDays = -1;
    private LPWelcomeMessage mLpWelcomeMessage = new LPWelcomeMessage("");

    public LPConversationsHistoryStateToDisplay getHistoryConversationsStateToDisplay() {
        return mHistoryConversationsStateToDisplay;
    }

    /**
     * Returns this so the setters chain, e.g.
     * setHistoryConversationsStateToDisplay(CLOSE).setLpWelcomeMessage(msg).
     */
    public ConversationViewParams setHistoryConversationsStateToDisplay(LPConversationsHistoryStateToDisplay historyConversationsStateToDisplay) {
        mHistoryConversationsStateToDisplay = historyConversationsStateToDisplay;
        return this;
    }

    /**
     * Limits the history to conversations of the last {@code maxDays} days, counted by the given
     * date of each conversation.
     */
    public ConversationViewParams setHistoryConversationsMaxDays(HistoryConversationMaxDaysDateType type, int maxDays) {
        // The date type and the day count are always set together. A maxDays of 0 still turns the
        // filter on.
        mHistoryConversationMaxDaysType = type;
        mHistoryConversationsMaxDays = maxDays;
        return this;
    }

    public int getHistoryConversationsMaxDays() {
        return mHistoryConversationsMaxDays;
    }

    public HistoryConversationMaxDaysDateType getHistoryConversationMaxDaysType() {
        return mHistoryConversationMaxDaysType;
    }

    /**
     * True when a day limit is set.
     */
    public boolean isFilterOn() {
        // Any value from 0 up is a limit; -1 or any lower value turns the filter off.
        return mHistoryConversationsMaxDays > -1;
    }

    public LPWelcomeMessage getLpWelcomeMessage() {
        return mLpWelcomeMessage;
    }

    public ConversationViewParams setLpWelcomeMessage(LPWelcomeMessage lpWelcomeMessage) {
        mLpWelcomeMessage = lpWelcomeMessage;
        return this;
    }
}
