/*
 * Text message to publish. Null becomes an empty string and any other input is trimmed. getMessage
 * returns the stored text, while getMessageText passes it through the base class helper that
 * removes special characters.
 */
package com.evdedex.api.request.message;

public class TextPublishMessage extends BasePublishMessage {

    private String textMsg;

    public TextPublishMessage(String message) {
        if (message == null) {
            this.textMsg = "";
        }
        else {
            this.textMsg = message.trim(); //remove excess whitespace at the start and end
        }
    }

    @Override
    public String getMessage() {
        return textMsg;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.TEXT;
    }

    @Override
    public String getMessageText() {
        return getMessageTextWithoutSpecialChars(this.textMsg);
    }
}
