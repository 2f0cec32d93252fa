package com.evdedex.messaging;

/**
 * The tasks that run over the open socket.
 */
public enum SocketTaskType {
    /**
     * The host app gets this type with the message of a failed socket task.
     */
    UPDATE_CONVERSATION_FIELD,
    QUERY_MESSAGES
}
