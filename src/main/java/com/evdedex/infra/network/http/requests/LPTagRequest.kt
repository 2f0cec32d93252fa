/*
 * Sends the lookup with the given certificate pins and the shared HTTP cache, so a cacheable
 * answer may be served without reaching the network. A good body becomes a map from service name
 * to domain, and a body of any other shape fails with its JSONException. 5xx and 429 answers
 * become a RetryException carrying a delay. Any other HTTP status, or a network, pinning or
 * bad-request failure, passes through unchanged. This class does not retry; waiting and calling
 * again are left to whoever handles the RetryException.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.utils.CacheManager
import org.json.JSONException
import org.json.JSONObject

/**
 * Looks up the brand's service domains (asyncMessagingEnt, idp, msgHist, pusher, ...) on the LPTag
 * service: GET https://<lpTagDomain>/api/account/<brandId>/service/baseURI.json, answered with
 * {"baseURIs":[{"service":name,"baseURI":domain}, ...]}. A 5xx or 429 answer fails with a
 * [RetryException] that says how long to wait.
 */
class LPTagRequest(
    private val lpTagDomain: String,
    private val brandId: String,
    private val certificatePinningKeys: List<String>?,
    private val cacheManager: CacheManager,
    private val callback: ICallback<Response, Exception>
) {

    companion object {
        private const val TAG = "LPTagRequest"
        private const val URL_TEMPLATE = "https://%s/api/account/%s/service/baseURI.json"
        private const val TIMEOUT = 30000
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val DEFAULT_RETRY_DELAY_MILLIS = 1000L
    }

    fun execute() {
        val request = HttpGetRequest(String.format(URL_TEMPLATE, lpTagDomain, brandId))
        request.timeout = TIMEOUT
        request.setCertificatePinningKeys(certificatePinningKeys)
        request.setCache(cacheManager.httpCache)
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                // A later entry with the same service name replaces an earlier one; e.g. two "idp"
                // entries keep the last.
                val services: MutableMap<String?, String?> = HashMap()
                try {
                    // If any entry lacks "service" or "baseURI", the whole answer fails rather
                    // than yielding a partial map.
                    val baseURIs = JSONObject(value ?: "").getJSONArray("baseURIs")
                    for (i in 0 until baseURIs.length()) {
                        val entry = baseURIs.getJSONObject(i)
                        services[entry.getString("service")] = entry.getString("baseURI")
                    }
                } catch (e: JSONException) {
                    // The brand id is masked in the log, like other account identifiers.
                    LPLog.w(TAG, "Bad LPTag response for brand ${LPLog.mask(brandId)}: ${e.message}")
                    callback.onError(e)
                    return
                }
                callback.onSuccess(Response(services))
            }

            override fun onError(exception: Exception?) {
                val httpException = exception as? HttpHandler.HttpException
                if (httpException != null && (httpException.code >= 500 || httpException.code == 429)) {
                    // Retry-After is read as seconds and turned into milliseconds; e.g. "5" gives
                    // 5000. A missing header or an HTTP-date value gives the 1000 ms default.
                    val delay = httpException.retryAfter?.toLongOrNull()?.times(1000) ?: DEFAULT_RETRY_DELAY_MILLIS
                    // The RetryException carries the fixed limit of 3 attempts; this class keeps
                    // no count of tries made.
                    callback.onError(RetryException(MAX_RETRY_ATTEMPTS, delay, exception))
                } else {
                    callback.onError(exception)
                }
            }
        })
        HttpHandler.execute(request)
    }

    /**
     * The brand's service domains by service name.
     */
    class Response(val services: MutableMap<String?, String?>)

    /**
     * The service is busy: try again after [delayInMillis], at most [maxRetryAttempts] times.
     */
    class RetryException(val maxRetryAttempts: Int, val delayInMillis: Long, cause: Exception?) :
        Exception("LPTag lookup failed, retry in $delayInMillis ms", cause)
}
