package com.evdedex.infra.model.types;

/**
 * Why an account connection task failed, where the task can tell more than its LpError.
 */
public enum FailureReason {
}
