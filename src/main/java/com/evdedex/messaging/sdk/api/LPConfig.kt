package com.evdedex.messaging.sdk.api

import androidx.annotation.BoolRes

import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.errors.ErrorCode
import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.sdk.R

import kotlin.jvm.JvmStatic

object LPConfig {
    private const val TAG = "LPConfig"

    /**
     * Scanned once, on first use of set() or get(); the map of resource ids to names from R.bool
     * then backs every later lookup.
     */
    private val booleanVariablesLazy = lazy { Configuration.scanXmlIdsAndNames(R.bool::class.java) }

    private val booleanVariables: HashMap<Int, String>
        get() = booleanVariablesLazy.value

    /**
     * Enables or disables a functionality in the SDK, identified by its corresponding resource ID.
     *
     * @param resId The resource id of the boolean variable.
     * @param value `true` to enable the feature; `false` to disable it.
     */
    @JvmStatic
    fun set(@BoolRes resId: Int, value: Boolean) {
        // Only ids declared in R.bool are accepted, so other resource ids never reach
        // Configuration.
        if (booleanVariables.keys.contains(resId)) {
            Configuration.set(resId, value)
        } else {
            // An unknown id is logged and dropped; no exception is thrown.
            LPLog.e(TAG, ErrorCode.ERR_00000165, "Unknown resource id. Ignore value.")
        }
    }

    /**
     * Checks if a feature is enabled or disabled in the SDK by its corresponding resource ID.
     *
     * @param resId The resource id of the boolean variable.
     * @return `true` if the feature is enabled; `false` if it is disabled or the id is unknown.
     */
    @JvmStatic
    fun get(@BoolRes resId: Int) =
        if (booleanVariables.keys.contains(resId)) {
            Configuration.getBoolean(resId)
        } else {
            // Unknown ids read as false, the same as a disabled feature, so callers cannot tell
            // the two apart.
            LPLog.e(TAG, ErrorCode.ERR_00000166, "Unknown resource id. Value not found.")
            false
        }
}
