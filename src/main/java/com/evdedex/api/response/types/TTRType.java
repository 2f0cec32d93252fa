package com.evdedex.api.response.types;

/**
 * The time-to-respond type of a conversation. It is stored by ordinal, so new values go at the end.
 */
public enum TTRType {
    /**
     * The ttr_type columns default to -1, which matches no ordinal.
     */
    NORMAL,
    URGENT,
    PRIORITIZED
}
