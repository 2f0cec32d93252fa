package com.evdedex.messaging.structuredcontent.model.actions;

/**
 * A click listener that will trigger an action
 */

public interface OnActionClickListener {

    /**
     * Executes an action
     */
    void onClick();
}
