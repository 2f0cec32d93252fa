/*
 * Swaps the consumer participant of the brand's cached conversation over the socket: it removes
 * the step-up consumer id and adds the brand's current consumer id, but only while the account has
 * step up pending. execute() first checks the account flag, then builds the field list with
 * generateConversationFieldArray(), which also sets conversationId as a side effect. On any
 * response the step-up flag is cleared. An "open conversation" error and missing data are both
 * reported as STEP_UP_FAILURE while the task chain continues; any other error fails the task.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.SocketTaskType
import com.evdedex.messaging.model.ConversationField
import com.evdedex.messaging.network.socket.requests.UpdateConversationFieldRequest

/**
 * A socket Task used for updating the consumer id in a conversation, which may happen in
 * situations such as step up.
 **/
class UpdateConversationFieldTask(val controller: Messaging) : BaseAmsSocketConnectionTask() {

    private val TAG = UpdateConversationFieldTask::class.java.simpleName
    /**
     * Matched against error messages only after sanitizeText strips whitespace from both, so the
     * double space here does not have to appear in the server text.
     */
    private val OPEN_CONVERSATION_ERROR = "Failed to update conversation field," +
            " response: Consumer step up failed.  User already has open conversation"
    private val PARTICIPANTS_CHANGE_FIELD = "ParticipantsChange"
    private val TYPE_ADD = "ADD"
    private val TYPE_REMOVE = "REMOVE"
    private val CONSUMER = "CONSUMER"

    /**
     * Filled by generateConversationFieldArray only when the old consumer id, the new consumer id
     * and the cached conversation id are all present.
     */
    private var conversationId: String? = null

    override fun execute() {

        LPLog.i(TAG, "Running UpdateConversationFieldTask task...")

        val account = controller.mAccountsController.getAccount(mBrandId)

        // A missing account gives null, which is not equal to false, so the request still goes out
        // as if step up were enabled.
        if (account?.isPerformStepUp == false) {
            mCallback.onTaskSuccess()
            LPLog.d(TAG, "Step up disabled. No request")
            return
        } else {
            LPLog.i(TAG, "Step up is enabled. Send request to update conversation participants")
        }

        // Must run before the check below, because it is what assigns conversationId.
        val conversationFieldList = generateConversationFieldArray()
        val socketUrl = controller.mAccountsController.getConnectionUrl(mBrandId)

        // The list holds either zero or exactly two entries, so this needs both ids, the cached
        // conversation and a socket URL.
        if (conversationFieldList.isNotEmpty() && !socketUrl.isNullOrEmpty() && !conversationId.isNullOrEmpty()) {
            val conversationFieldRequest = UpdateConversationFieldRequest(
                socketUrl, conversationId!!, conversationFieldList)

            conversationFieldRequest.setResponseCallBack(object : ICallback<String, Throwable> {
                override fun onSuccess(response: String?) {
                    LPLog.d(TAG, "Successfully updated conversation fields: $response")

                    // The account is looked up again at response time, and clearing the flag makes
                    // later runs skip the request.
                    val account = controller.mAccountsController.getAccount(mBrandId)
                    account?.isPerformStepUp = false
                    mCallback.onTaskSuccess()
                }

                override fun onError(exception: Throwable?) {
                    LPLog.e(
                        TAG,
                        ErrorCode.ERR_00000164,
                        "Failed to update conversation field, response: $exception"
                    )

                    val account = controller.mAccountsController.getAccount(mBrandId)
                    // Cleared on every error as well, so this task never retries a failed step up.
                    account?.isPerformStepUp = false

                    // For example, a message with single spaces still matches
                    // OPEN_CONVERSATION_ERROR, because both sides become the same string once
                    // whitespace is removed.
                    if (!exception?.message.isNullOrEmpty() && sanitizeText(exception?.message) == sanitizeText(OPEN_CONVERSATION_ERROR)) {
                        controller.mConnectionController?.notifySocketTaskFailure(mBrandId, LpError.STEP_UP_FAILURE, exception)
                        // Reported through the connection controller as a step-up failure but
                        // treated as handled, so the task chain keeps going.
                        mCallback.onTaskSuccess()
                    } else {
                        // Any other error, including a null or empty message, fails the task with
                        // type UPDATE_CONVERSATION_FIELD.
                        mCallback.onTaskError(SocketTaskType.UPDATE_CONVERSATION_FIELD, exception)
                    }
                }
            })

            LPLog.d(TAG, "Updating conversation participants")
            SocketManager.getInstance().send(conversationFieldRequest)
        } else {
            LPLog.w(TAG, "Cannot update conversation field. " +
                    "conversationFieldList size: ${conversationFieldList.size}, " +
                    "socketUrl: $socketUrl, conversationId: $conversationId")

            // On this path isPerformStepUp is not cleared.
            controller.mConnectionController?.notifySocketTaskFailure(mBrandId,
                LpError.STEP_UP_FAILURE,
                Exception("Failed to update conversation field. Missing data."))

            // Continue task chain, but after the error is recorded
            mCallback.onTaskSuccess()
        }
    }

    private fun generateConversationFieldArray(): ArrayList<ConversationField> {
        val conversationFieldList = ArrayList<ConversationField>()

        // Any exception while reading the ids leaves the list empty, which execute() treats as
        // missing data.
        try {
            // The old id is the one kept from step up; the new id is looked up for this brand.
            val oldConsumerId = controller.amsUsers?.stepUpConsumerId
            val newConsumerId = controller.amsUsers?.getConsumerId(mBrandId)
            val cachedConversationId = controller.amsConversations?.getConversationIdInPreferences(mBrandId)

            if (!oldConsumerId.isNullOrEmpty() && !newConsumerId.isNullOrEmpty() && !cachedConversationId.isNullOrEmpty()) {
                conversationId = cachedConversationId

                // The REMOVE entry goes in before the ADD entry for the same participant role.
                val removeOldFieldValue = ConversationField(
                    PARTICIPANTS_CHANGE_FIELD,
                    TYPE_REMOVE, oldConsumerId, CONSUMER)

                val addNewFieldValue = ConversationField(
                    PARTICIPANTS_CHANGE_FIELD,
                    TYPE_ADD, newConsumerId, CONSUMER)

                conversationFieldList.add(removeOldFieldValue)
                conversationFieldList.add(addNewFieldValue)
            } else {
                LPLog.w(TAG, "Missing data to form ConversationField. " +
                        "oldConsumerId: $oldConsumerId, " +
                        "newConsumerId: $newConsumerId, " +
                        "cachedConversationId: $cachedConversationId")
            }

        } catch (exception: Exception) {
            LPLog.w(TAG, "Failed to get data to form ConversationField. $exception")
        }

        return conversationFieldList
    }

    /**
     * Removes all whitespace from a string
     */
    internal fun sanitizeText(text: String?): String {
        if (text.isNullOrEmpty()) {
            return ""
        }
        // The regex \s matches each whitespace character, and replace removes every match, so "a
        // b\tc" becomes "abc".
        return text.replace("\\s".toRegex(), "")
    }

}
