/*
 * Signs the consumer in with one HTTP POST and, on a parsed reply, records the result in three
 * places before reporting success: the users store, the brand's account and the infra consumer
 * manager. The task reports only through mCallback, so setCallback must run before execute. A
 * missing identity domain, an HTTP error, or a reply without token or consumerId turns into
 * onTaskError with TaskType.IDP.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.Consumer
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpPostRequest
import com.evdedex.messaging.LpError
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.TaskType
import org.json.JSONObject

/**
 * Signs the brand's consumer in at the identity service with the host app's authentication
 * params: the token and consumer id it issues go to the account and the consumer manager. A
 * consumer id other than the one the brand had means the next connection steps the conversation
 * up to the new consumer.
 */
class IdpTask(private val controller: Messaging, brandId: String) : BaseAmsAccountConnectionTask() {

    init {
        // Set here because execute reads the base class field, not a constructor property.
        mBrandId = brandId
    }

    companion object {
        private const val TAG = "IdpTask"
        private const val URL_TEMPLATE = "https://%s/api/account/%s/signin"
    }

    override fun execute() {
        val accountsController = controller.mAccountsController
        val idpDomain = accountsController.getServiceUrl(mBrandId, "idp")
        // The domain comes from the brand's saved services under the "idp" key; without it, no
        // request is sent.
        if (idpDomain == null) {
            mCallback.onTaskError(TaskType.IDP, LpError.UNKNOWN, Exception("No idp domain for brand $mBrandId"))
            return
        }
        val authParams = accountsController.getLPAuthenticationParams(mBrandId)
        val body = JSONObject()
        // Only params that are present go into the body; with none, the body is an empty JSON
        // object.
        authParams?.authKey?.let { body.put("authKey", it) }
        authParams?.hostAppJWT?.let { body.put("hostAppJWT", it) }

        val request = HttpPostRequest(String.format(URL_TEMPLATE, idpDomain, mBrandId), body.toString())
        request.setCertificatePinningKeys(accountsController.getCertificatePinningKeys(mBrandId))
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                try {
                    // A null reply fails to parse, and a missing token or consumerId makes
                    // getString throw; both reach the catch below.
                    val response = JSONObject(value ?: "")
                    val token = response.getString("token")
                    val consumerId = response.getString("consumerId")
                    // Read before setConsumerId overwrites it, because the step-up check compares
                    // the old id with the new one.
                    val previousConsumerId = controller.amsUsers.getConsumerId(mBrandId)
                    controller.amsUsers.setConsumerId(mBrandId, consumerId)
                    accountsController.getAccount(mBrandId)?.apply {
                        this.token = token
                        // For example, previous "c1" and new "c2" set step-up; a first sign-in,
                        // with no previous id, does not.
                        isPerformStepUp = previousConsumerId != null && previousConsumerId != consumerId
                        // optBoolean gives false when the reply has no such field.
                        isAutoMessagesEnabled = response.optBoolean("autoMessages")
                    }
                    Infra.instance.consumerManager.activeConsumer = Consumer(consumerId, token, authParams)
                    LPLog.d(TAG, "Signed in as ${LPLog.mask(consumerId)}")
                    mCallback.onTaskSuccess()
                } catch (e: Exception) {
                    mCallback.onTaskError(TaskType.IDP, LpError.UNKNOWN, e)
                }
            }

            override fun onError(exception: Exception?) {
                mCallback.onTaskError(TaskType.IDP, LpError.UNKNOWN, exception)
            }
        })
        HttpHandler.execute(request)
    }

    override fun getName(): String {
        return TAG
    }
}
