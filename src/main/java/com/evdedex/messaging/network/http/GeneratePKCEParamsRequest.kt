/*
 * Builds PKCE parameters for a brand in three network steps. An LPTag request returns a map of
 * service domains, and the domain under the "idp" entry is used for a JWKS request. The returned
 * key id and JWK then feed PKCEUtils.generatePKCEParams. A failure at any stage ends in
 * callback.onPKCEGenerateFailed, tagged with the reason CSDS_DOMAIN, LP_JWKS or GENERATE_JWE. An
 * LPTag retry error re-runs execute after a delay, and retryCount, shared by all attempts of one
 * instance, counts these re-runs.
 */
package com.evdedex.messaging.network.http

import android.content.Context

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.callbacks.PKCEParamsCallBack
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.model.JWKInfo
import com.evdedex.infra.model.errors.PkceGenerateError
import com.evdedex.infra.model.types.PkceGenerateFailureReason.CSDS_DOMAIN
import com.evdedex.infra.model.types.PkceGenerateFailureReason.GENERATE_JWE
import com.evdedex.infra.model.types.PkceGenerateFailureReason.LP_JWKS
import com.evdedex.infra.network.http.requests.JWKSRequest
import com.evdedex.infra.network.http.requests.LPTagRequest
import com.evdedex.infra.utils.getCacheManager
import com.evdedex.infra.utils.PKCEUtils
import com.evdedex.infra.utils.ThreadPoolExecutor

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

internal class GeneratePKCEParamsRequest(
        val context: Context,
        val brandId: String,
        val lpAuthenticationParams: LPAuthenticationParams?,
        val callback: PKCEParamsCallBack
) : Command {

    companion object {
        private const val TAG = "GeneratePKCEParamsRequest"
        private const val LP_IDP_SERVICE_NAME = "idp"
    }

    /**
     * Counts retries across every re-run of execute for this instance. It is never reset, so the
     * limit covers the whole request.
     */
    private val retryCount = AtomicInteger()

    override fun execute() {
        LPTagRequest(
                lpTagDomain = LptagEnvironment.getLptagDomain(),
                brandId = brandId,
                certificatePinningKeys = lpAuthenticationParams?.certificatePinningKeys,
                cacheManager = Infra.instance.applicationContext.getCacheManager(),
                callback = LPTagResponseCallback()
        ).execute()
    }

    private inner class LPTagResponseCallback : ICallback<LPTagRequest.Response, Exception> {

        override fun onSuccess(response: LPTagRequest.Response?) {
            // A null response becomes an empty map, so it fails the same way as an empty service
            // list.
            val csdsServicesMap
                    : MutableMap<String?, String?> = response?.services ?: HashMap()

            if (csdsServicesMap.isNotEmpty()) {
                LPLog.i(TAG, "LPTAG sercices $csdsServicesMap")
                val lpIdpDomain = csdsServicesMap[LP_IDP_SERVICE_NAME]
                // A map with entries but no idp entry fails as a CSDS domain error too.
                if (lpIdpDomain != null) {
                    JWKSRequest(lpIdpDomain, object : ICallback<JWKInfo?, Exception> {
                        override fun onSuccess(jwkInfo: JWKInfo?) {
                            if (jwkInfo != null) {
                                try {
                                    // Any exception while building the params becomes a
                                    // GENERATE_JWE failure instead of escaping the JWKS callback.
                                    val pkceParams = PKCEUtils.generatePKCEParams(jwkInfo.kId, jwkInfo.jwk)
                                    callback.onPKCEGenerateSuccess(pkceParams)
                                } catch (e: Exception) {
                                    callback.onPKCEGenerateFailed(PkceGenerateError(GENERATE_JWE, e))
                                }
                            } else {
                                // A successful JWKS call that returns no JWK still counts as an
                                // LP_JWKS failure.
                                callback.onPKCEGenerateFailed(PkceGenerateError(LP_JWKS, Exception("Failed to get JWK - null value")))
                            }
                        }

                        override fun onError(exception: Exception?) {
                            LPLog.e(TAG, ErrorCode.ERR_0000016C, "JWKSRequest onError: ", exception)
                            callback.onPKCEGenerateFailed(PkceGenerateError(LP_JWKS, exception))
                        }
                    })
                            .execute()
                } else {
                    callback.onPKCEGenerateFailed(PkceGenerateError(CSDS_DOMAIN, Exception("No idp domain in CSDS domain map")))
                }
            } else {
                LPLog.e(TAG, ErrorCode.ERR_0000016C, "CSDSRequest: Received empty CSDS domain map")
                callback.onPKCEGenerateFailed(PkceGenerateError(CSDS_DOMAIN, Exception("Failed to get CSDS domain")))
            }
        }

        override fun onError(exception: Exception?) {
            if (exception is LPTagRequest.RetryException) {
                val count = retryCount.get()
                // Example: with maxRetryAttempts 3, errors seen at counts 0, 1 and 2 schedule
                // retries, and the next error, at count 3, gives up.
                if (count < exception.maxRetryAttempts) {
                    // compareAndSet increments only if no other thread changed the count since the
                    // read above.
                    retryCount.compareAndSet(count, count + 1)
                    // Re-runs the whole chain from a fresh LPTag request after the delay the
                    // exception carries.
                    ThreadPoolExecutor.executeDelayedNonCancelableTask(Runnable { execute() }, exception.delayInMillis)
                } else {
                    // Exhausted retries are reported with a new exception, not the retry exception
                    // itself.
                    performFailure(Exception("Failed to retry lp tag request"))
                }
            } else {
                // Non-retry errors, including a null exception, fail at once as CSDS_DOMAIN.
                performFailure(exception)
            }

        }

        /**
         * Logs and reports every LPTag-stage failure with the CSDS_DOMAIN reason.
         */
        private fun performFailure(exception: Exception?) {
            LPLog.e(TAG, ErrorCode.ERR_0000016C, "CSDSRequest onError: ", exception)
            callback.onPKCEGenerateFailed(PkceGenerateError(CSDS_DOMAIN, exception))
        }
    }
}
