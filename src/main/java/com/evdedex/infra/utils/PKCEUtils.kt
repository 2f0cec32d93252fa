package com.evdedex.infra.utils

import android.util.Base64
import com.evdedex.infra.model.PKCEParams
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.jwk.RSAKey
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * PKCE (RFC 7636): a random code verifier, its S256 challenge, and the verifier encrypted to the
 * identity service's RSA key (JWE, RSA-OAEP-256 with A256GCM) so only that service can read it.
 */
object PKCEUtils {

    private const val VERIFIER_BYTES = 32
    private const val CHALLENGE_METHOD = "S256"
    /**
     * URL-safe alphabet with no line breaks and no '=' padding, as PKCE requires.
     */
    private const val BASE64_URL = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING

    /**
     * One generator is shared by all calls.
     */
    private val random = SecureRandom()

    /**
     * @param kId the key id, written into the JWE header
     * @param jwk the RSA public key as JWK JSON
     * @throws Exception when the key does not parse or the encryption fails
     */
    @JvmStatic
    fun generatePKCEParams(kId: String, jwk: String): PKCEParams {
        // The same verifier feeds both the challenge and the encrypted copy, so the service can
        // match them.
        val codeVerifier = generateCodeVerifier()
        return PKCEParams(codeVerifier, generateCodeChallenge(codeVerifier), CHALLENGE_METHOD,
            encrypt(codeVerifier, kId, jwk))
    }

    /**
     * 43 characters of BASE64URL over 32 random bytes.
     */
    @JvmStatic
    fun generateCodeVerifier(): String {
        // 32 bytes is 256 bits; at 6 bits per character that is 43 characters unpadded, the PKCE
        // minimum.
        val bytes = ByteArray(VERIFIER_BYTES)
        random.nextBytes(bytes)
        return Base64.encodeToString(bytes, BASE64_URL)
    }

    /**
     * BASE64URL(SHA-256(ASCII(codeVerifier))).
     */
    @JvmStatic
    fun generateCodeChallenge(codeVerifier: String): String {
        // The verifier is BASE64URL text, so ASCII encoding loses nothing.
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, BASE64_URL)
    }

    private fun encrypt(codeVerifier: String, kId: String, jwk: String): String {
        val header = JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).keyID(kId).build()
        val jwe = JWEObject(header, Payload(codeVerifier))
        // RSAKey.parse throws on malformed JWK JSON; only the public part is needed to encrypt.
        jwe.encrypt(RSAEncrypter(RSAKey.parse(jwk)))
        // Compact form: five base64url parts joined by dots.
        return jwe.serialize()
    }
}
