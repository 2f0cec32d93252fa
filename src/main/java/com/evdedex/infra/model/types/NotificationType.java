package com.evdedex.infra.model.types;

/**
 * The kind of a push message: a regular reply notification, or a proactive (outbound) message a
 * brand sent first.
 */
public enum NotificationType {
    /**
     * PushMessage writes and reads these by name, so renaming one loses the stored types.
     */
    REGULAR,
    PROACTIVE
}
