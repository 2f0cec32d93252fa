package com.evdedex.messaging.cache

import com.evdedex.messaging.model.Conversation
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps conversations in memory by conversation id, so repositories find them without a query.
 */
class ConversationsCacheProvider {

    private val conversations = ConcurrentHashMap<String, Conversation>()

    fun getConversationFromCache(conversationId: String): Conversation? = conversations[conversationId]

    fun cacheConversation(conversation: Conversation) {
        // A conversation with no id is not cached, since it has no key to be found by.
        conversation.conversationId?.let { conversations[it] = conversation }
    }

    /**
     * Removes the conversation only when it belongs to the given target.
     */
    fun removeConversationFromCache(targetId: String, conversationId: String) {
        conversations[conversationId]?.takeIf { it.targetId == targetId }?.let {
            // The two-argument remove deletes only if the entry is still this same conversation,
            // so one cached under the id meanwhile stays.
            conversations.remove(conversationId, it)
        }
    }
}
