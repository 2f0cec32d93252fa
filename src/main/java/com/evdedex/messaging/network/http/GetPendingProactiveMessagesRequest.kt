/*
 * Sends an authenticated HTTP GET to a caller-supplied URL for pending proactive messages and
 * passes the raw body to an optional callback. execute sets the timeout, a bearer Authorization
 * header and the certificate pinning keys. It then hands the request to HttpHandler with a wrapper
 * callback that logs and filters the result.
 */
package com.evdedex.messaging.network.http

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType

class GetPendingProactiveMessagesRequest(private val requestURL: String,
                                         private val token: String,
                                         private val certificates: List<String>? = null,
                                         private val callback: ICallback<String, Exception>? = null): Command {

    companion object {
        private const val TAG = "GetPendingProactiveMessagesRequest"
        private const val REQUEST_TIMEOUT = 30000
    }

    override fun execute() {
        val httpGetRequest = HttpGetRequest(requestURL, LPTraceType.PUSHER_GET_PENDING_PROACTIVE_MESSAGES_REQ)
        httpGetRequest.timeout = REQUEST_TIMEOUT
        addHeaders(httpGetRequest)
        httpGetRequest.setCertificatePinningKeys(certificates)
        httpGetRequest.setCallback(createCallback())

        HttpHandler.execute(httpGetRequest)
    }

    private fun addHeaders(httpGetRequest: HttpGetRequest) {
        httpGetRequest.addHeader("Authorization", "Bearer " + token)
    }

    private fun createCallback() = object :
        ICallback<String, Exception> {
        override fun onSuccess(value: String?) {
            LPLog.d(TAG, "onSuccess $value")
            // A null or empty body becomes an error, so the caller's onSuccess only receives
            // non-empty text.
            if(value == null || value.isEmpty() ) {
                callback?.onError(Exception("Get empty result"))
            } else {
                callback?.onSuccess(value)
            }
        }

        override fun onError(exception: Exception?) {
            // Unlike the success path, the exception is forwarded unchanged, so the caller may
            // receive null. A null message is logged as an empty string.
            LPLog.e(TAG, ErrorCode.ERR_0000016H, exception?.message ?: "")
            callback?.onError(exception)
        }
    }
}
