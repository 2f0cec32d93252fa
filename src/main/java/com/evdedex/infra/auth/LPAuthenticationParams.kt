package com.evdedex.infra.auth

/**
 * How the host app signs its consumer in: an authentication code or the app's own JWT, and the
 * certificate keys its connections are pinned to.
 */
class LPAuthenticationParams @JvmOverloads constructor(
    var authKey: String? = null,
    var hostAppJWT: String? = null,
    var certificatePinningKeys: List<String>? = null
)
