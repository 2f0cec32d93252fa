package com.evdedex.infra.model.types;

/**
 * A participant's chat state, sent and received in a ChatStateEvent.
 */
public enum ChatState {
    ACTIVE,
    INACTIVE,
    GONE,
    COMPOSING,
    PAUSE
}
