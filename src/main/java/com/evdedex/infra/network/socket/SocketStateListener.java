package com.evdedex.infra.network.socket;

/**
 * Told each state change of one socket; error is the cause when the connection failed, else null.
 */
public interface SocketStateListener {

    /**
     * Implementations must accept a null error and check it before reading the cause.
     */
    void onStateChanged(SocketState state, Throwable error);
}
