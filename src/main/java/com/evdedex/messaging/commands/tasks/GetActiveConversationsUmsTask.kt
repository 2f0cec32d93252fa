/*
 * Fetches the consumer's active conversation ids over HTTP and reports the outcome to the task
 * callback. execute fills any unset consumerId, lpToken and umsDomain from the active consumer and
 * the account's service URLs, checks each required value in turn, then builds the request once and
 * runs it. The request's callback parses the JSON body into result and reports success or error,
 * marking the analytics end after the request completes. Because the request and its callback are
 * cached on the first run, later execute calls reuse them.
 */
package com.evdedex.messaging.commands.tasks

import android.content.Context
import android.text.TextUtils
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.LpError
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.controller.AccountsController
import com.evdedex.messaging.model.AmsConnectionAnalytics
import com.evdedex.messaging.network.http.GetActiveConversationsRequest
import org.json.JSONObject

/**
 * This task is responsible to call getActiveConversations through UMS
 */
open class GetActiveConversationsUmsTask(val context: Context,
                                         val accountsController: AccountsController,
                                         var umsDomain: String?,
                                         brandId: String) : BaseAmsAccountConnectionTask() {

    /**
     * Holds the ids from the last response; it is replaced by a new empty list at each non-empty
     * response, so ids parsed before a failure stay in it.
     */
    var result: MutableList<String>? = null
    var getActiveConversationsRequest: GetActiveConversationsRequest? = null
    /**
     * consumerId, lpToken and umsDomain may be set before execute; only null values are looked up,
     * so preset values win.
     */
    var consumerId: String? = null
    var lpToken: String? = null

    init {
        mBrandId = brandId
    }

    companion object {
        private const val TAG = "GetActiveConversationTask"
    }

    override fun execute() {
        if (consumerId == null) {
            consumerId = Infra.instance.consumerManager.activeConsumer?.consumerId
        }
        if (lpToken == null) {
            lpToken = Infra.instance.consumerManager.activeConsumer?.lpToken
        }
        if (umsDomain == null) {
            umsDomain = MessagingFactory.getInstance().getController().mAccountsController.getServiceUrl(mBrandId, "asyncMessagingEnt")
        }

        // Checks run in this order and stop at the first missing value, each with its own message;
        // analytics start is not marked for these failures.
        if (umsDomain == null) {
            notifyError("Failed to receive umsDomain")
            return
        }

        if (mBrandId == null) {
            notifyError("Failed to receive mBrandId")
            return
        }

        if (consumerId == null) {
            notifyError("Failed to receive ums consumerId")
            return
        }

        if (lpToken == null) {
            notifyError("Failed to receive ums lpToken")
            return
        }

        LPLog.d(TAG, "Running GetActiveConversations Task...")
        AmsConnectionAnalytics.getActiveConversationTaskStart()

        // Built only on the first run. These are mutable properties, so Kotlin cannot smart-cast
        // them and the !! is needed even though the checks above exclude null.
        if (getActiveConversationsRequest == null) {
            val certificatePinningKeys: List<String> = accountsController.getCertificatePinningKeys(mBrandId)
            val getActiveConversationsRequestData = GetActiveConversationsRequest.GetActiveConversationsRequestData(
                    baseURL = umsDomain!!,
                    siteId = mBrandId!!,
                    lpToken = lpToken!!,
                    consumerId = consumerId!!,
                    certificates = certificatePinningKeys)

            getActiveConversationsRequest = GetActiveConversationsRequest(getActiveConversationsRequestData, prepareCallback())
        }
        getActiveConversationsRequest?.execute()
    }

    /**
     * Used only for missing inputs, before any request exists.
     */
    private fun notifyError(message: String) {
        LPLog.w(TAG, message)
        callback.onTaskError(TaskType.GET_ACTIVE_CONVERSATIONS, LpError.GET_ACTIVE_CONVERSATIONS_FAILURE, Exception(message))
    }

    private fun prepareCallback(): ICallback<String, Exception> {
        return object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                // A null or empty body goes to onError rather than success.
                if (!TextUtils.isEmpty(value)) {

                    result = ArrayList()

                    try {
                        val jsonObject = JSONObject(value!!)
                        val data = jsonObject.getJSONArray("data")
                        if (data.length() > 0) {
                            for (i in 0 until data.length()) {
                                // Entries that are not objects are skipped by optJSONObject, and
                                // an object without "id" makes getString throw, which the catch
                                // sends to onError. For example {"data":[{"id":"a"},5,{"id":"b"}]}
                                // yields [a, b], and a body without "data" fails at getJSONArray.
                                val item = data.optJSONObject(i)
                                item?.getString("id")?.let {
                                    result?.add(it)
                                }
                            }
                        }
                        // Success is reported only after every id has been parsed; a parse failure
                        // reports through onError, which records the end event itself.
                        callback.onTaskSuccess()
                        AmsConnectionAnalytics.getActiveConversationTaskEnd()
                    } catch (ex: Exception) {
                        onError(ex)
                    }
                } else {
                    onError(Exception("GetActiveConversations task failure. Value: $value"))
                }
            }

            /**
             * Also records the analytics end, so empty-body and parse failures close the analytics
             * span here.
             */
            override fun onError(exception: Exception?) {
                callback.onTaskError(TaskType.GET_ACTIVE_CONVERSATIONS, LpError.GET_ACTIVE_CONVERSATIONS_FAILURE, exception)
                AmsConnectionAnalytics.getActiveConversationTaskEnd()
            }
        }
    }

    override fun getName(): String {
        return TAG
    }
}
