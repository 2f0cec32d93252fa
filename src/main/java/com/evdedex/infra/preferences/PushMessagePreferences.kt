package com.evdedex.infra.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.Infra
import com.evdedex.infra.model.PushMessage
import org.json.JSONObject

/**
 * The push messages this device received, kept per brand, the newest one of each brand, and the
 * notification the user clicked to open the app.
 */
object PushMessagePreferences {

    private const val PREFERENCES_NAME = "evdedex_push_messages"
    private const val KEY_CLICKED = "clicked_notification_id"
    /**
     * This is a prefix with the brand id appended, e.g. "latest_notification_id." + "b1".
     */
    private const val KEY_LATEST = "latest_notification_id."

    /**
     * Looked up on every access, so Infra.instance must be set before any member here is used.
     */
    private val preferences: SharedPreferences
        get() = Infra.instance.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** The id of the notification the user clicked, until it is shown; null when none. */
    var clickedNotificationId: String?
        get() = preferences.getString(KEY_CLICKED, null)
        set(value) = preferences.edit().putString(KEY_CLICKED, value).apply()

    val isPushNotificationClicked: Boolean
        get() = clickedNotificationId != null

    /**
     * One edit applies the message and the brand's latest id together; a newer message replaces
     * the latest id, and the same id overwrites the stored copy.
     */
    fun cachePushMessage(message: PushMessage) {
        preferences.edit()
            .putString(messageKey(message.id, message.brandId), message.toJson().toString())
            .putString(KEY_LATEST + message.brandId, message.id)
            .apply()
    }

    fun getLatestNotificationIdForBrand(brandId: String): String? = preferences.getString(KEY_LATEST + brandId, null)

    /**
     * Null when nothing is stored; JSONObject throws if the stored text is not valid JSON.
     */
    fun getCachedPushMessage(pushMessageId: String, brandId: String): PushMessage? =
        preferences.getString(messageKey(pushMessageId, brandId), null)?.let { PushMessage.fromJson(JSONObject(it), null) }

    /**
     * Example: brand "b1" and id "42" give "message.b1.42".
     */
    private fun messageKey(id: String, brandId: String) = "message.$brandId.$id"
}
