/*
 * Keeps the text message's null handling and trimming, but reports its type as structured content.
 */
package com.evdedex.api.request.message;

public class StructuredContentPublishMessage extends TextPublishMessage {

    public StructuredContentPublishMessage(String message) {
        super(message);
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.STRUCTURED_CONTENT;
    }
}
