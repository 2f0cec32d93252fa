package com.evdedex.infra.model.errors

import com.evdedex.infra.model.types.PkceGenerateFailureReason

/**
 * Why PKCE parameters could not be generated, with the exception behind it.
 */
class PkceGenerateError(val reason: PkceGenerateFailureReason, val exception: Exception?) {

    /**
     * exception may be null, and then prints as "null".
     */
    override fun toString(): String = "PkceGenerateError($reason, $exception)"
}
