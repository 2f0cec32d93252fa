/*
 * Requests the key set with a 30 s limit and reports to the caller's callback. HTTP, network and
 * parse failures go to onError. Otherwise onSuccess gets the first key that is usable for
 * encryption and has a kid, or null when no such key exists.
 */
package com.evdedex.infra.network.http.requests

import com.evdedex.infra.ICallback
import com.evdedex.infra.network.http.HttpHandler
import com.evdedex.infra.network.http.request.HttpGetRequest
import com.evdedex.infra.model.JWKInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * Fetches the identity service's public keys, GET https://<domain>/.well-known/jwks.json (a JWK
 * set, {"keys":[...]}), and gives the first encryption key (use "enc", or no use given) as a
 * [JWKInfo]; null when the set has none.
 */
class JWKSRequest(private val domain: String, private val callback: ICallback<JWKInfo?, Exception>) {

    companion object {
        private const val URL_TEMPLATE = "https://%s/.well-known/jwks.json"
        private const val TIMEOUT = 30000
    }

    fun execute() {
        val request = HttpGetRequest(String.format(URL_TEMPLATE, domain))
        request.timeout = TIMEOUT
        request.setCallback(object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                val jwkInfo: JWKInfo?
                try {
                    // A null or empty body fails JSONObject parsing and is passed on as a
                    // JSONException.
                    jwkInfo = parse(JSONObject(value ?: ""))
                } catch (e: JSONException) {
                    callback.onError(e)
                    return
                }
                callback.onSuccess(jwkInfo)
            }

            override fun onError(exception: Exception?) {
                callback.onError(exception)
            }
        })
        HttpHandler.execute(request)
    }

    private fun parse(jwks: JSONObject): JWKInfo? {
        val keys = jwks.getJSONArray("keys")
        for (i in 0 until keys.length()) {
            val key = keys.getJSONObject(i)
            // A key without "use" counts as an encryption key; e.g. keys
            // [{"use":"sig","kid":"a"},{"kid":"b"}] give kid "b". An encryption key without "kid"
            // is skipped.
            val use = key.optString("use", "enc")
            if (use == "enc" && key.has("kid")) {
                // jwk holds the whole key object as JSON text, kid included.
                return JWKInfo(key.getString("kid"), key.toString())
            }
        }
        return null
    }
}
