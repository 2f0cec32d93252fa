/*
 * Anything whose getMessage value PublishEvent writes as a content event's message.
 */
package com.evdedex.api.request.message;

public interface PublishMessage {

    Object getMessage();
}
