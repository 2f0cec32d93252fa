package com.evdedex.infra.model

import com.evdedex.infra.auth.LPAuthenticationParams

/**
 * The consumer the SDK is signed in as: its id, its session token, and the parameters it signed in
 * with.
 */
class Consumer @JvmOverloads constructor(
    var consumerId: String? = null,
    var lpToken: String? = null,
    var lpAuthenticationParams: LPAuthenticationParams? = null
)
