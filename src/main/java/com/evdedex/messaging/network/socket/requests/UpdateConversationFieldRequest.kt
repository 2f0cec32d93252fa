/*
 * Sends a socket request that updates a conversation's fields as a "ParticipantsChange" and passes
 * the reply to a callback. The request is built from a conversation id and a list of
 * ConversationField values, and getData serializes them with the base requestId. The callback is
 * attached after construction through setResponseCallBack. If it is not set before the reply
 * arrives, the outcome is only logged. The handler parses the reply into a StringResp and chooses
 * success or error from its code.
 */
package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.BaseAMSSocketRequest
import com.evdedex.api.request.ReqBody
import com.evdedex.api.request.UpdateConversationField
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.messaging.model.ConversationField
import org.json.JSONObject

class UpdateConversationFieldRequest(
    socketUrl: String,
    val conversationId: String,
    val conversationFieldList: ArrayList<ConversationField>
) :
    BaseAMSSocketRequest<ReqBody.StringResp, UpdateConversationFieldRequest>(socketUrl) {

    private val TAG = "UpdateConversationFieldRequest"

    /**
     * Stays null until setResponseCallBack is called, and the handler uses safe calls, so a
     * missing callback drops the result silently.
     */
    private var callback: ICallback<String, Throwable>? = null

    fun setResponseCallBack(callBack: ICallback<String, Throwable>) {
        callback = callBack
    }

    override fun getData(): String {
        // The field type is fixed here, so this request only ever sends a "ParticipantsChange"
        // update.
        return UpdateConversationField(
            conversationId,
            "ParticipantsChange", conversationFieldList
        ).toJsonString(requestId)
    }

    override fun getRequestName(): String {
        return TAG
    }

    override fun getResponseHandler(): BaseResponseHandler<ReqBody.StringResp, UpdateConversationFieldRequest> {
        return object : BaseResponseHandler<ReqBody.StringResp, UpdateConversationFieldRequest>() {
            override fun parse(jsonObject: JSONObject?): ReqBody.StringResp = ReqBody.StringResp(jsonObject)

            override fun handle(response: ReqBody.StringResp?): Boolean {
                // Only codes up to 201 succeed: 200 and 201 pass response.body to onSuccess, while
                // 202 or 204 go to onError. The !! throws a NullPointerException if a null
                // response reaches the handler.
                if (response?.code!! > 201) {
                    LPLog.w(TAG, "Received bad response ( ${response.code} ).")
                    callback?.onError(Exception("Failed to update conversation field, response: $response"))
                } else {
                    LPLog.d(TAG, "Successfully updated conversation fields: $response")
                    callback?.onSuccess(response.body)
                }
                // Returns true whether the update succeeded or failed.
                return true
            }

            override fun getAPIResponseType(): String? = null

        }
    }
}
