/*
 * Sends a socket request that closes a cobrowse dialog and reports the server's reply code to an
 * optional callback. getData serializes an UpdateConversationField built from the dialog id,
 * conversation id and metadata, tagged with the base request's requestId. The reply is wrapped in
 * a StringResp, and its code decides whether onSuccess or onError is called.
 */
package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.BaseAMSSocketRequest
import com.evdedex.api.request.ReqBody
import com.evdedex.api.request.UpdateConversationField
import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.socket.BaseResponseHandler
import org.json.JSONObject

class CloseCobrowseDialogRequest (
    socketUrl: String,
    private val cobrowseDialogId: String,
    private val conversationId: String,
    private val coBrowseMetadata: JSONObject,
    private var callback: ICallback<Int, Exception>? = null): BaseAMSSocketRequest<ReqBody.StringResp, CloseCobrowseDialogRequest>(socketUrl) {

    companion object {
        private const val TAG = "CloseCobrowseDialogRequest"
    }

    override fun getData(): String {
        // The requestId inherited from the base request is written into the payload.
        return UpdateConversationField(cobrowseDialogId, conversationId, coBrowseMetadata).toJsonString(requestId)
    }

    override fun getResponseHandler(): BaseResponseHandler<ReqBody.StringResp, CloseCobrowseDialogRequest> {
        return object : BaseResponseHandler<ReqBody.StringResp, CloseCobrowseDialogRequest>() {

            override fun parse(jsonObject: JSONObject?): ReqBody.StringResp {
                return ReqBody.StringResp(jsonObject)
            }

            override fun getAPIResponseType(): String? = null

            override fun handle(data: ReqBody.StringResp): Boolean {
                // Any 2xx code counts as success: 204 calls onSuccess(204), while 400 calls
                // onError with an exception whose message is "400".
                if (data.code in 200..299) {
                    LPLog.d(TAG, "Succeeded, close dialog response code: ${data.code}")
                    callback?.onSuccess(data.code)
                } else {
                    LPLog.e(TAG, ErrorCode.ERR_000000C2, "Error, close dialog response code: ${data.code}")
                    callback?.onError(Exception("${data.code}"))
                }
                // Returns true on both paths, so error replies are also reported as handled.
                return true
            }

        }
    }

    override fun getRequestName(): String = TAG

}
