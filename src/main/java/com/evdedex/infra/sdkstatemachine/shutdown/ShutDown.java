package com.evdedex.infra.sdkstatemachine.shutdown;

/**
 * A part of the SDK that releases its resources when the SDK shuts down.
 */
public interface ShutDown {

    /**
     * Called once when the SDK shuts down; release whatever this part holds.
     */
    void shutDown();
}
