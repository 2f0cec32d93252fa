package com.evdedex.api.sdk;

import com.evdedex.api.response.types.CloseReason;

/**
 * What the host app is told about a conversation that started or was resolved.
 */
public class LPConversationData {

    private final String mId;
    /**
     * Not final: it is set after construction, once the conversation is resolved.
     */
    private CloseReason mCloseReason;

    public LPConversationData(String conversationId) {
        mId = conversationId;
    }

    public String getId() {
        return mId;
    }

    /**
     * @return why the conversation was closed, or null while it is open
     */
    public CloseReason getCloseReason() {
        return mCloseReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        mCloseReason = closeReason;
    }

    @Override
    public String toString() {
        return "{ id: " + mId + ", closeReason: " + mCloseReason + " }";
    }
}
