package com.evdedex.api.request.message;

/**
 * The kind of message a PublishMessage carries.
 */
public enum PublishMessageType {
    TEXT,
    STRUCTURED_CONTENT,
    /**
     * FilePublishMessage.getType returns FILE for hosted/file content.
     */
    FILE
}
