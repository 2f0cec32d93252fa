package com.evdedex.messaging.commands.tasks;

import com.evdedex.infra.model.types.FailureReason;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.TaskType;

/**
 * Receives the end of an account connection task (LPTag, sign-in, pending messages...).
 */
public abstract class BaseAmsAccountConnectionCallback {

    public abstract void onTaskSuccess();

    public abstract void onTaskError(TaskType type, LpError lpError, Exception exception);

    /**
     * This overload also carries a FailureReason, for tasks that can say why they failed beyond
     * the LpError.
     */
    public abstract void onTaskError(TaskType type, LpError lpError, FailureReason reason, Exception exception);

    public abstract void setSecondaryTask(boolean secondaryTask);
}
