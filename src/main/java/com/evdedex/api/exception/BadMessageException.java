/*
 * A checked exception that carries only an explanatory message.
 */
package com.evdedex.api.exception;

public class BadMessageException extends Exception {
    /**
     * @param message explanation
     */
    public BadMessageException(String message) {
        super(message);
    }
}
