package com.evdedex.infra.model.types

/**
 * The step where generating PKCE parameters failed: the service domain lookup, the key lookup, or
 * the encryption.
 */
enum class PkceGenerateFailureReason {
    /**
     * Carried in PkceGenerateError.reason, with the exception of that step, if any.
     */
    CSDS_DOMAIN,
    LP_JWKS,
    GENERATE_JWE
}
