/*
 * Connects offline messaging to the live Messaging instance. It reads offline feature switches
 * from Configuration on every access and holds two volatile status flags that callers set and
 * read. It forwards dialog closing, new-conversation requests and resends of stored messages to
 * Messaging and the socket. currentBrandId is read fresh on each call, so every request uses
 * whichever brand is active at that moment.
 */
package com.evdedex.messaging.offline

import com.evdedex.infra.ICallback
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging.R
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.ConversationUtils
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.network.socket.requests.NewConversationRequest
import com.evdedex.messaging.offline.api.OfflineMessagesController

class OfflineMessagesControllerImpl(
    private val mMessaging: Messaging
) : OfflineMessagesController {

    private val mConversationUtils: ConversationUtils = ConversationUtils(mMessaging)

    /**
     * Volatile makes a write from one thread visible to readers on others, but nothing makes
     * updates to the two flags atomic together.
     */
    @Volatile
    override var isSubscribedToActiveDialog: Boolean = false

    @Volatile
    override var isFullySynced: Boolean = false

    override val currentBrandId: String
        get() = mMessaging.activeBrandId

    override val isOfflineModeEnabled: Boolean
        get() = Configuration.getBoolean(R.bool.lp_is_offline_messaging_enabled)

    override val isOfflineWelcomeMessageEnabled: Boolean
        get() = Configuration.getBoolean(R.bool.lp_is_offline_welcome_message_enabled)

    override val offlineModePCSBehavior: Int
        get() = Configuration.getInteger(R.integer.lp_offline_messages_for_pcs_behavior)

    override fun resolveActiveDialog(dialogId: String, callback: ICallback<Int, Exception>?) {
        mMessaging.closeDialog(currentBrandId, dialogId, callback);
    }

    override fun sendNewConversationRequest(requestId: Long) {
        val brandId: String = currentBrandId
        // The active brand id fills both of the first two id arguments. The fixed conversation and
        // dialog ids match the ones queryRealActiveDialog excludes, so this request never shows up
        // there as a real active dialog.
        val newConvRequest = NewConversationRequest(
            mMessaging,
            brandId,
            brandId,
            "TEMP_CONVERSATION",
            "TEMP_DIALOG"
        ).apply {
            this.setRequestId(requestId)
        }

        // The request id is queued with amsConversations before the socket send, so it is already
        // registered when the request goes out.
        mMessaging.amsConversations.enqueuePendingConversationRequestId(requestId)
        SocketManager.getInstance().send(newConvRequest)
    }

    override fun sendOfflineMessage(message: FullMessageRow) {
        val chatMessage = message.messagingChatMessage
        val fileMessage = message.fileMessage

        // Messages without a file row use the shorter resend overload. Messages with one also pass
        // fileRowId, and both calls pass true as the last argument.
        if (fileMessage == null) {
            mMessaging.resendMessage(
                chatMessage.eventId,
                chatMessage.dialogId,
                chatMessage.messageType,
                true
            )
        } else {
            mMessaging.resendMessage(
                chatMessage.eventId,
                chatMessage.dialogId,
                fileMessage.fileRowId,
                chatMessage.messageType,
                true
            )
        }
    }
}
