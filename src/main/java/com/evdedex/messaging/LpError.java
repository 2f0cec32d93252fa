package com.evdedex.messaging;

/**
 * The errors a connection task reports to the host app, beside its {@link TaskType}.
 */
public enum LpError {
    /**
     * Reported beside a TaskType, through the events proxy, to the host app.
     */
    CSDS,
    INVALID_CERTIFICATE,
    GET_ACTIVE_CONVERSATIONS_FAILURE,
    STEP_UP_FAILURE,
    /**
     * Messaging reports this with OPEN_SOCKET when the socket closes with an error.
     */
    UNKNOWN
}
