package com.evdedex.infra.callbacks

import com.evdedex.infra.model.PKCEParams
import com.evdedex.infra.model.errors.PkceGenerateError

/**
 * Told the PKCE parameters, or why they could not be generated.
 */
interface PKCEParamsCallBack {

    fun onPKCEGenerateSuccess(pkceParams: PKCEParams)

    fun onPKCEGenerateFailed(error: PkceGenerateError)
}
