package com.evdedex.api.response.model;

/**
 * A user of a conversation as the server describes it.
 */
public class UserProfile {

    /**
     * The kind of user: the consumer, a human agent, or a controller (the system/bot side).
     */
    public enum UserType {
        CONSUMER,
        AGENT,
        CONTROLLER
    }
}
