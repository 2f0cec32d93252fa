package com.evdedex.infra.model

/**
 * PKCE parameters: the code verifier, its challenge (BASE64URL(SHA-256(verifier)), method "S256"),
 * and the verifier encrypted to the identity service's key as a compact JWE.
 */
data class PKCEParams(
    val codeVerifier: String,
    val codeChallenge: String,
    val codeChallengeMethod: String,
    val encryptedCodeVerifier: String
)
