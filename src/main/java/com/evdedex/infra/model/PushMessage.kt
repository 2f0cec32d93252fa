/*
 * Holds one brand push message and converts it to and from JSON under the same keys. A null type
 * is left out by toJson, so fromJson then falls back to its default type.
 */
package com.evdedex.infra.model

import com.evdedex.infra.model.types.NotificationType
import org.json.JSONObject

/**
 * A push message of a brand: its id, text, when it was made and when it expires (0: never).
 */
class PushMessage(
    val id: String,
    val brandId: String,
    val message: String,
    val createdAt: Long,
    val expiresAt: Long,
    val notificationType: NotificationType?
) {

    /**
     * The range is 1 inclusive to now exclusive, so expiresAt 0 never expires; e.g. expiresAt 1000
     * with now 2000 is expired, while a value at or after now is not.
     */
    fun isExpired(): Boolean = expiresAt in 1 until System.currentTimeMillis()

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("brandId", brandId).put("message", message)
        .put("createdAt", createdAt).put("expiresAt", expiresAt).put("type", notificationType?.name)

    companion object {
        // A missing or unknown "type" name gives defaultType. A missing id or brandId throws
        // JSONException. A missing createdAt or expiresAt reads as 0.
        @JvmStatic
        fun fromJson(json: JSONObject, defaultType: NotificationType?): PushMessage = PushMessage(
            json.getString("id"),
            json.getString("brandId"),
            json.optString("message"),
            json.optLong("createdAt"),
            json.optLong("expiresAt"),
            json.optString("type").let { type -> NotificationType.values().firstOrNull { it.name == type } ?: defaultType }
        )
    }
}
