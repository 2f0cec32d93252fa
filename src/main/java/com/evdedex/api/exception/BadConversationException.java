/*
 * A checked throwable carrying a message, thrown when conversation data fails validation.
 */
package com.evdedex.api.exception;

public class BadConversationException extends Throwable {
    /**
     * @param message explanation
     */
    public BadConversationException(String message) {
        super(message);
    }
}
