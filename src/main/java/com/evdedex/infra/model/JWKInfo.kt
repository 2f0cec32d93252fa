package com.evdedex.infra.model

/**
 * One public key of the identity service: its key id and the key as JWK JSON.
 */
data class JWKInfo(val kId: String, val jwk: String)
