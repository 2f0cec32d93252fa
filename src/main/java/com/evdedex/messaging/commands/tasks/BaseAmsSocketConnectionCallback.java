package com.evdedex.messaging.commands.tasks;

import com.evdedex.messaging.SocketTaskType;

/**
 * Receives the end of a task that runs over the open socket.
 */
public interface BaseAmsSocketConnectionCallback {

    void onTaskSuccess();

    /**
     * Gets the failed task's type, so one callback can serve several tasks.
     */
    void onTaskError(SocketTaskType type, Throwable exception);
}
