package com.evdedex.infra.model.types;

/**
 * Why an account connection task failed, where the task can tell more than its {@link com.evdedex.messaging.LpError}.
 */
public enum FailureReason {
}
