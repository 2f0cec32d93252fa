package com.evdedex.api.request.message;

/**
 * Base of the messages sent in a ContentEvent.
 */
public abstract class BasePublishMessage implements PublishMessage {

    public abstract PublishMessageType getType();

    /**
     * @return the message as text to show, without special characters
     */
    public abstract String getMessageText();

    /**
     * Removes control and invisible format characters (zero-width, direction marks), keeping line
     * breaks and tabs.
     */
    protected String getMessageTextWithoutSpecialChars(String text) {
        if (text == null) {
            return null;
        }
        // The intersection with [^\n\t] keeps newline and tab; every other control character,
        // carriage return included, is removed.
        return text.replaceAll("[\\p{Cc}\\p{Cf}&&[^\\n\\t]]", "");
    }
}
