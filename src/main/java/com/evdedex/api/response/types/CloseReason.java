package com.evdedex.api.response.types;

/**
 * Reason for conversation closure.
 */
public enum CloseReason {

    /**
     * Conversation has been closed by agent.
     */
    AGENT,
    /**
     * Conversation has been closed by consumer.
     */
    CONSUMER,
    /**
     * Conversation has been closed due to timeout already exceeded.
     */
    TIMEOUT,
    /**
     * Conversation has been closed due to system operation.
     */
    SYSTEM;

    /**
     * @return the reason of that name, or null for an empty or unknown one
     */
    public static CloseReason parse(String closeReason) {
        for (CloseReason reason : values()) {
            if (reason.name().equals(closeReason)) {
                return reason;
            }
        }
        return null;
    }
}
