package com.evdedex.messaging;

/**
 * This represents the types of tasks that can be executed in the LPMessagingSDK.
 */
public enum TaskType {
    /**
     * Names the kinds of task the SDK can run, such as opening the socket.
     */
    CSDS,
    IDP,
    VERSION,
    OPEN_SOCKET,
    INVALID_CERTIFICATE,
    USER_EXPIRED,
    GET_ACTIVE_CONVERSATIONS,
    GET_PENDING_PRMSG
}
