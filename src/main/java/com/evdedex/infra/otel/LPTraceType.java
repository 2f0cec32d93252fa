package com.evdedex.infra.otel;

/**
 * Names the kind of an HTTP request in the SDK's request log.
 */
public enum LPTraceType {
    /**
     * Each constant labels one request kind, so a rename changes what the log shows.
     */
    UMS_GET_OPEN_CONVERSATIONS,
    PUSHER_GET_PENDING_PROACTIVE_MESSAGES_REQ
}
