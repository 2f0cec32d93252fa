package com.evdedex.messaging.model;

/**
 * Data a conversation holds while it waits to be opened. Nothing is held yet.
 */
public class PendingConversationData {
}
