/*
 * Fetches the brand's service domains from LPTag and stores them through the accounts controller.
 * execute builds a fresh request with the brand's certificate pinning keys and a cache manager,
 * and the inner callback turns the response into task success or error. Retryable failures re-run
 * execute after a delay, counted in retryCount across the task's lifetime, while certificate
 * failures and other errors are reported at once.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.network.http.requests.LPTagRequest
import com.evdedex.infra.utils.FileUtils
import com.evdedex.infra.utils.ThreadPoolExecutor
import com.evdedex.messaging.LpError
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.controller.AccountsController
import com.evdedex.messaging.model.AmsConnectionAnalytics
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * This task is responsible to call the remote LPTag with brandId
 */
class LPTagTask(private val accountsController: AccountsController,
                brandId: String) : BaseAmsAccountConnectionTask() {

    init {
        mBrandId = brandId
    }
    /**
     * Starts at 0 and is never reset, so the retry budget covers every execute of this instance.
     */
    private val retryCount: AtomicInteger = AtomicInteger()

    companion object {
        private const val TAG = "LPTagTask"
    }

    override fun execute() {
        LPLog.d(TAG, "Running LPTag task...")
        AmsConnectionAnalytics.lptagTaskStart()

        val certificatePinningKeys: List<String> = accountsController.getCertificatePinningKeys(mBrandId)

        val request = LPTagRequest(LptagEnvironment.getLptagDomain(), mBrandId,
                certificatePinningKeys, FileUtils.getCacheManager(Infra.instance.applicationContext), LPTagRequestCallback())

        request.execute()
    }

    override fun getName(): String {
        return TAG
    }

    private inner class LPTagRequestCallback : ICallback<LPTagRequest.Response, Exception> {

        override fun onSuccess(response: LPTagRequest.Response?) {

            // A true result from saveServices is reported as a CSDS error instead of success.
            if (accountsController.saveServices(mBrandId, response?.services)) {
                LPLog.d(TAG, "onSuccess: One of the CSDS values had changed. Return error")
                AmsConnectionAnalytics.lptagTaskEnd()
                mCallback.onTaskError(TaskType.CSDS, LpError.CSDS, Exception("New Lp tag values were set."))
                return
            }

            AmsConnectionAnalytics.lptagTaskEnd()
            mCallback.onTaskSuccess()
        }

        override fun onError(e: Exception?) {
            // Pinning failures are not retried and use their own error type.
            if (e is SSLPeerUnverifiedException) {
                mCallback.onTaskError(TaskType.INVALID_CERTIFICATE, LpError.INVALID_CERTIFICATE, e)
                return
            }

            if (e is LPTagRequest.RetryException) {
                val currentRetryCount = retryCount.get()
                // With maxRetryAttempts 3, counts 0, 1 and 2 each schedule a delayed retry, and
                // the fourth RetryException reports a CSDS failure; each retry also marks the
                // analytics start again.
                if (currentRetryCount < e.maxRetryAttempts) {
                    retryCount.compareAndSet(currentRetryCount, currentRetryCount + 1)
                    Runnable { execute() }.let { retryRunnable ->
                        ThreadPoolExecutor.executeDelayedNonCancelableTask(retryRunnable, e.delayInMillis)
                    }
                    return
                } else {
                    val exception = Exception("Failed to perform lp tag request")
                    mCallback.onTaskError(TaskType.CSDS, LpError.CSDS, exception)
                    return
                }
            }
            // Any other exception, or null, is passed through as a CSDS error.
            mCallback.onTaskError(TaskType.CSDS, LpError.CSDS, e)
        }
    }
}
