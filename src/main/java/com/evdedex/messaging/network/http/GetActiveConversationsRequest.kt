/*
 * Fetches a consumer's conversations with an HTTP GET and hands the raw response body to an
 * optional callback. execute builds the URL from GetActiveConversationsRequestData and adds the
 * bearer token, brand and client-source headers and the certificate pinning keys. It then wraps
 * the caller's callback in an internal one and passes the request to HttpHandler. By default the
 * data asks only for the id field of conversations whose stage is OPEN. The var fields of the data
 * object are read when execute runs, so change them before that call.
 */
package com.evdedex.messaging.network.http

import android.net.Uri
import android.text.TextUtils
import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.otel.LPTraceType

open class GetActiveConversationsRequest @JvmOverloads constructor(val data: GetActiveConversationsRequestData,
                                    val callback: ICallback<String, Exception>? = null) : Command {

    companion object {
        private const val TAG = "GetActiveConversationsRequest"
        private const val GET_ACTIVE_CONVERSATIONS_REQUEST_TIMEOUT = 30000
        private const val OPEN_CONVERSATION_FILTER_JSON = "{\"stage\":\"OPEN\"}"
        private const val DOMAIN_TEMPLATE = "https://%1\$s/messaging/v1/consumers/%2\$s/conversations"
    }

    override fun execute() {

        val requestUrl = prepareRequestUrlWithQueryParameters()

        val httpGetRequest = HttpGetRequest(requestUrl, LPTraceType.UMS_GET_OPEN_CONVERSATIONS)
        httpGetRequest.timeout = GET_ACTIVE_CONVERSATIONS_REQUEST_TIMEOUT
        addHeaders(httpGetRequest)
        httpGetRequest.setCertificatePinningKeys(data.certificates)
        // The wrapper is registered instead of the caller's callback, so empty bodies and null
        // exceptions become errors before they reach the caller.
        httpGetRequest.setCallback(prepareCallback())

        HttpHandler.execute(httpGetRequest)
    }

    private fun addHeaders(httpGetRequest: HttpGetRequest) {
        httpGetRequest.addHeader("authorization", "Bearer ${data.lpToken}")
        httpGetRequest.addHeader("Brand-ID", data.siteId)
        httpGetRequest.addHeader("Client-source", "SDK_Android_UMS_HTTP")
    }

    private fun prepareCallback() = object : ICallback<String, Exception> {
        override fun onSuccess(value: String?) {
            LPLog.i(TAG, "onSuccess ${LPLog.mask(value)}")
            // A null or empty body is reported through onError, so the caller's onSuccess only
            // receives non-empty text.
            if (!TextUtils.isEmpty(value) && callback != null) {
                callback.onSuccess(value)
            } else{
                callback?.onError(Exception("Error: empty response from the server"))
            }
        }

        override fun onError(exception: Exception?) {
            // A null exception is replaced with a generic one, so the caller never gets a null
            // error.
            if (exception != null && callback != null) {
                callback.onError(exception)
            } else {
                callback?.onError(Exception("Error: request failed"))
            }
        }
    }

    private fun prepareRequestUrlWithQueryParameters(): String {

        val url: String = String.format(DOMAIN_TEMPLATE, data.baseURL,data.consumerId)

        val uri = Uri.parse(url)
        val uriBuilder: Uri.Builder = uri.buildUpon()

        // Each non-null field adds one query parameter, in this order. With only the defaults the
        // URL ends in ?fields=id&filters= followed by the stage filter JSON, which Uri.Builder
        // percent-encodes.
        data.limit?.let {
            uriBuilder.appendQueryParameter("limit", it)
        }

        data.sortBy?.let {
            uriBuilder.appendQueryParameter("sortBy", it)
        }

        data.fields?.let {
            uriBuilder.appendQueryParameter("fields", it)
        }

        data.filters?.let {
            uriBuilder.appendQueryParameter("filters", it)
        }

        data.offset?.let {
            uriBuilder.appendQueryParameter("offset", it)
        }

        data.sortOrder?.let {
            uriBuilder.appendQueryParameter("sortOrder", it)
        }

        return uriBuilder.build().toString()
    }

    /**
     * Holds the inputs for one request. Optional values left null are not added to the URL, so
     * passing filters = null removes the OPEN-stage filter from the query.
     */
    data class GetActiveConversationsRequestData(val baseURL: String,
                                                 val siteId: String,
                                                 val lpToken: String,
                                                 val consumerId: String,
                                                 val limit: String? = null,
                                                 var offset: String? = null,
                                                 var sortBy: String? = null,
                                                 var sortOrder: String? = null,
                                                 var filters: String? = OPEN_CONVERSATION_FILTER_JSON,
                                                 val fields: String? = "id",
                                                 var certificates: List<String>? = null)
}
