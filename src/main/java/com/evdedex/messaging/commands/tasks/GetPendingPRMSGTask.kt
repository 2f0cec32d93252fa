/*
 * Asks the server for proactive messages still pending for the consumer, but only when
 * configuration allows it. execute reads two boolean flags; when both are true it resolves the app
 * id and authentication parameters for the brand and runs GetPendingProactiveMessagesCommand,
 * whose result becomes task success or error. When either flag is false no request is made and the
 * task reports success at once, so the task still completes.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging.R
import com.evdedex.infra.model.PushMessage
import com.evdedex.messaging.LpError
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.commands.pusher.GetPendingProactiveMessagesCommand
import com.evdedex.messaging.commands.pusher.PusherHelper
import com.evdedex.messaging.controller.AccountsController

/**
 * This task is responsible to get the pending prmsg for the CX
 */
class GetPendingPRMSGTask(private val brandId: String,
                          private val mAccountsController: AccountsController): BaseAmsAccountConnectionTask() {

    companion object {
        private const val TAG = "GetPendingPRMSGTask"
    }

    override fun execute() {
        LPLog.d(TAG, "Running GetPendingPRMSGTask task...")

        val fetchPendingProactiveMessagesConfig = Configuration.getBoolean(R.bool.lp_fetch_pending_proactive_messages)
        val shouldShowOutboundInAppMessages = Configuration.getBoolean(R.bool.show_outbound_in_app_message)
        // Both flags must be true; disabling either one skips the fetch.
        if (fetchPendingProactiveMessagesConfig && shouldShowOutboundInAppMessages) {
            val messagingController = MessagingFactory.getInstance().getController()
            val appId = PusherHelper(brandId, messagingController).appId
            val authenticationParams: LPAuthenticationParams = mAccountsController.getLPAuthenticationParams(this.brandId)
            val command = GetPendingProactiveMessagesCommand(messagingController,
                    brandId,
                    appId,
                    authenticationParams,
                    object : ICallback<List<out PushMessage?>?, Exception> {
                        // Succeeds whatever the list holds, including null or empty; the messages
                        // themselves are not used here.
                        override fun onSuccess(value: List<out PushMessage?>?) {
                            LPLog.d(TAG, "GetPendingProactiveMessagesCommand onSuccess ${value?.size}")
                            mCallback.onTaskSuccess()
                        }

                        override fun onError(exception: Exception?) {
                            LPLog.d(TAG, "GetPendingProactiveMessagesCommand onError ${exception?.message}")
                            // Every command failure maps to GET_PENDING_PRMSG with
                            // LpError.UNKNOWN, whatever the exception type.
                            mCallback.onTaskError(TaskType.GET_PENDING_PRMSG, LpError.UNKNOWN, exception)
                        }
                    }
            )
            command.execute()
        } else {
            LPLog.d(TAG, "Not sending request to get pending prmsg")
            // Reported as success so the caller proceeds as if the fetch had run.
            mCallback.onTaskSuccess()
        }
    }

    override fun getName(): String {
        return TAG
    }
}
