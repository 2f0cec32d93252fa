/*
 * Fetches a brand's active conversations from the UMS service through
 * GetActiveConversationsUmsTask and reports them to an ICallback as a list of strings.
 * checkActiveConversations decides whether to authenticate first. If it does,
 * authorizeAndSendRequest waits for authentication through
 * SynchronizedAuthenticationCompletedCallback and may start a connection itself. Both paths end in
 * launchGetActiveConversationsUmsTask, which reuses one task instance, installs a fresh callback
 * on it and executes it.
 */
package com.evdedex.messaging.utils

import android.content.Context

import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.ConsumerManager
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.model.types.FailureReason
import com.evdedex.messaging.LpError
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback
import com.evdedex.messaging.commands.tasks.GetActiveConversationsUmsTask
import com.evdedex.messaging.controller.AccountsController
import com.evdedex.messaging.model.SynchronizedAuthenticationCompletedCallback

import org.json.JSONException

/**
 * Defaulted constructor parameters are read from the MessagingFactory and Infra singletons once,
 * when the helper is built, so later account or consumer changes are not seen by this instance.
 */
class GetActiveConversationsHelper @JvmOverloads constructor(
    private val context: Context,
    private val mBrandId: String,
    private val lpAuthParams: LPAuthenticationParams?,
    private val accountController: AccountsController = MessagingFactory.getInstance().controller.mAccountsController,
    private val consumer: Consumer? = Infra.instance.consumerManager.activeConsumer,
    private val umsDomain: String? = MessagingFactory.getInstance().controller.mAccountsController.getServiceUrl(
        mBrandId,
        "asyncMessagingEnt"
    ),
) {
    /**
     * Built lazily on the first launch and then reused, so every launch shares the same domain and
     * brand, and each launch replaces the callback set by the previous one.
     */
    var getActiveConversationsUmsTask: GetActiveConversationsUmsTask? = null

    /**
     * The JWT and authKey checks only force authentication when a stored value exists and differs:
     * a stored JWT "a" against a given "b" re-authenticates, while a null stored JWT makes that
     * term false.
     */
    fun checkActiveConversations(callback: ICallback<List<String>, Exception>) {

        // Authenticate first unless the stored consumer credentials match the given ones
        if (umsDomain == null || consumer?.consumerId == null ||
            (ConsumerManager.getConsumerJWT(consumer)?.let { it != lpAuthParams?.hostAppJWT } == true) ||
            (consumer.lpAuthenticationParams?.authKey?.let { it != lpAuthParams?.authKey } == true)
        ) {
            authorizeAndSendRequest(callback)
        } else {
            launchGetActiveConversationsUmsTask(callback)
        }
    }

    private fun authorizeAndSendRequest(callback: ICallback<List<String>, Exception>) {
        // The returned flag and lpAuthParams together decide below whether this method starts a
        // connection itself.
        val isExecuting = SynchronizedAuthenticationCompletedCallback(
            accountController, mBrandId,
            object : ICallback<Void, Exception> {
                override fun onSuccess(value: Void?) {
                    try {
                        launchGetActiveConversationsUmsTask(callback)
                    } catch (e: Exception) {
                        LPLog.e(
                            "TAG", ErrorCode.ERR_000000D9,
                            "sendRequest: Failed to obtain domain/consumerId/token to make request ", e
                        )
                    }
                }

                // An authentication failure is logged and passed on to the caller's callback.
                override fun onError(exception: Exception?) {
                    LPLog.e("TAG", ErrorCode.ERR_000000DA, "authorizeAndSendRequest: Failed to authorize ", exception)
                    callback.onError(exception)
                }
            }).executeWithReturnValue()

        // A connection for API usage is started only when the flag is false and auth params were
        // given; with null params nothing here triggers authentication.
        if (!isExecuting && lpAuthParams != null) {
            MessagingFactory.getInstance().controller.connectForApiUsage(mBrandId, lpAuthParams, null, true)
        }
    }

    private fun launchGetActiveConversationsUmsTask(invokerCallback: ICallback<List<String>, Exception>) {
        if (getActiveConversationsUmsTask == null) {
            getActiveConversationsUmsTask = GetActiveConversationsUmsTask(
                context,
                accountController,
                umsDomain,
                mBrandId
            )
        }
        getActiveConversationsUmsTask?.setCallback(object : BaseAmsAccountConnectionCallback() {
            override fun onTaskSuccess() {
                // When the task result is null, the invoker callback is never called; the
                // JSONException catch covers only exceptions thrown from the caller's onSuccess.
                getActiveConversationsUmsTask?.result?.let {
                    try {
                        invokerCallback.onSuccess(it)
                    } catch (ex: JSONException) {
                        invokerCallback.onError(ex)
                    }
                }
                LPLog.d(TAG, "onSuccess")
            }

            // Only the exception reaches the caller; lpError and type are dropped.
            override fun onTaskError(type: TaskType, lpError: LpError, exception: Exception) {
                LPLog.d(TAG, "onTaskError")
                invokerCallback.onError(exception)
            }

            // The same as the overload above: reason is also dropped and only the exception is
            // forwarded.
            override fun onTaskError(
                type: TaskType,
                lpError: LpError,
                reason: FailureReason,
                exception: Exception
            ) {
                LPLog.d(TAG, "onTaskError")
                invokerCallback.onError(exception)
            }

            override fun setSecondaryTask(secondaryTask: Boolean) {
                LPLog.d(TAG, "setSecondaryTask")
            }
        })
        // The task runs only after the callback is set, so its result reaches the invoker of this
        // particular launch.
        getActiveConversationsUmsTask?.execute()
    }

    companion object {
        private const val TAG = "GetActiveConversationsHelper"
    }
}
