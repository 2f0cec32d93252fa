package com.evdedex.messaging.commands.tasks

import com.evdedex.api.response.model.MultiDialog
import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.DialogType
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.SocketTaskType
import com.evdedex.messaging.commands.BasicQueryMessagesCommand
import com.evdedex.messaging.commands.QueryMessagesUMSCommand
import com.evdedex.messaging.model.Conversation
import com.evdedex.messaging.model.ConversationData
import com.evdedex.messaging.model.ConversationUtils
import com.evdedex.messaging.model.Dialog
import com.evdedex.messaging.network.http.QueryMessagesINCACommand
import java.util.concurrent.atomic.AtomicInteger

/**
 * Fetches conversations and their messages: all of a brand's at the first conversation
 * notification of a session, and older ones one at a time as the consumer asks for them.
 */
class FetchConversationManager(private val controller: Messaging) {

    /**
     * Where a conversation's data came from, and so where its messages are fetched from: the
     * messaging service (over the socket) or the history service (over HTTP).
     */
    enum class DATA_SOURCE {
        UMS,
        INCA
    }

    private val conversationUtils = ConversationUtils(controller)

    /**
     * The first conversation notification of the session: the conversations the messaging service
     * reported are stored and their messages fetched; the older, closed ones of the history service
     * (null when not asked for) are stored only, their messages wait until the consumer scrolls back
     * to them ([fetchConversation]). When every fetch has ended, the brand's connection is updated.
     */
    fun fetchConversationsFirstTime(brandId: String, umsConversations: List<ConversationData>, incaConversations: List<ConversationData>?) {
        LPMobileLog.d(TAG, "fetchConversationsFirstTime: ${umsConversations.size} UMS conversations, ${incaConversations?.size} INCA conversations")
        // History conversations are stored but not counted in pending, so they never hold back
        // onAllFetched; only closed ones are taken.
        incaConversations?.filter { it.state == ConversationState.CLOSE }?.forEach { data ->
            storeConversation(data) { saveCobrowseDialogs(data) }
        }

        // One count per UMS conversation. Each one decrements exactly once, whether it was already
        // stored, fetched or failed, and whichever reaches 0 calls onAllFetched; with 3
        // conversations, the third to finish does.
        val pending = AtomicInteger(umsConversations.size)
        // With no conversations no decrement would ever reach 0, so the end is reported here
        // directly.
        if (umsConversations.isEmpty()) {
            onAllFetched(brandId)
            return
        }
        for (data in umsConversations) {
            storeConversation(data) { conversation ->
                if (conversation == null) {
                    // A conversation already stored closed has nothing to fetch but still counts
                    // as done.
                    if (pending.decrementAndGet() == 0) onAllFetched(brandId)
                } else {
                    queryMessages(conversation, data.source) {
                        if (pending.decrementAndGet() == 0) onAllFetched(brandId)
                    }
                }
            }
        }
    }

    /**
     * Fetches the messages of a stored conversation whose messages were never fetched, from the
     * history service.
     */
    fun fetchConversation(conversation: Conversation) {
        LPMobileLog.d(TAG, "fetchConversation: ${conversation.conversationServerId}")
        // Nothing waits on this fetch, so its end is ignored.
        queryMessages(conversation, DATA_SOURCE.INCA) {}
    }

    /**
     * Stores the conversation: an open one as the brand's current conversation (with its TTR), a
     * closed one as closed. [then] gets the stored conversation, or null for one that was already
     * stored closed (nothing new to fetch).
     */
    private fun storeConversation(data: ConversationData, then: (Conversation?) -> Unit) {
        if (data.state == ConversationState.CLOSE) {
            // For a closed conversation, then is called from the update's post-query step rather
            // than directly.
            controller.amsConversations.updateClosedConversation(data, false)
                .setPostQueryOnBackground { conversation -> then(conversation) }
                .execute()
            return
        }
        val current = controller.amsConversations.getConversation(data.targetId)
        // The same server id keeps and updates the current conversation; any other id replaces it
        // with a new current one.
        val conversation = if (current != null && data.conversationId == current.conversationServerId) {
            controller.amsConversations.updateCurrentConversation(data)
            current
        } else {
            controller.amsConversations.createNewCurrentConversation(data)
        }
        // The TTR is updated only when the data carries a TTR type.
        if (data.conversationTTRType != null) {
            val effectiveTTR = conversationUtils.calculateEffectiveTTR(data.brandId, data.conversationTTRType, data.ttrValue, data.manualTTR, data.delayTillWhen)
            conversationUtils.updateTTR(data.conversationTTRType, effectiveTTR, data.delayTillWhen, data.targetId)
        }
        // For an open conversation, then runs before this method returns.
        then(conversation)
    }

    private fun queryMessages(conversation: Conversation, source: DATA_SOURCE?, onDone: () -> Unit) {
        // A null source falls through to the messaging service, like UMS.
        val command: BasicQueryMessagesCommand = when (source) {
            DATA_SOURCE.INCA -> QueryMessagesINCACommand(controller, conversation.brandId, conversation.targetId,
                conversation.conversationServerId, true)
            else -> QueryMessagesUMSCommand(controller, conversation.brandId, conversation.targetId,
                conversation.conversationServerId, conversation.lastServerSequence, true)
        }
        command.setResponseCallBack(object : BaseAmsSocketConnectionCallback {
            override fun onTaskSuccess() {
                onDone()
            }

            override fun onTaskError(type: SocketTaskType?, exception: Throwable?) {
                // A conversation whose messages could not be fetched still ends its part of the
                // fetch; its last sequence stays as it was, so it is fetched again later.
                LPMobileLog.w(TAG, "Fetching messages of ${conversation.conversationServerId} failed: ${exception?.message}")
                onDone()
            }
        })
        command.execute()
    }

    /**
     * The cobrowse dialogs of a closed conversation from the history service are saved to its
     * history ([QueryCobrowseDialogStateCommand]).
     */
    private fun saveCobrowseDialogs(data: ConversationData) {
        // Only cobrowse dialogs with a known state are saved; a null dialogs list saves nothing.
        data.dialogs?.filter { it.channelType == MultiDialog.ChannelType.COBROWSE && it.state != null }?.forEach { dialogData ->
            val dialog = Dialog(data.targetId, data.brandId).apply {
                conversationId = data.conversationId
                dialogId = dialogData.dialogId
                channelType = dialogData.channelType
                // A dialog without a type is saved as MAIN.
                dialogType = dialogData.dialogType ?: DialogType.MAIN
                state = dialogData.state
                startTimestamp = dialogData.creationTs
                endTimestamp = dialogData.endTs
            }
            QueryCobrowseDialogStateCommand(controller, data.brandId, data, dialog, false).execute()
        }
    }

    private fun onAllFetched(brandId: String) {
        LPMobileLog.d(TAG, "All conversations of $brandId fetched")
        // The connection is marked updated only if the brand still has one.
        controller.mConnectionController.getConnection(brandId)?.setIsUpdated(true)
        controller.amsMessages.updateHandledExConversation(brandId, true)
    }

    companion object {
        private const val TAG = "FetchConversationManager"
    }
}
