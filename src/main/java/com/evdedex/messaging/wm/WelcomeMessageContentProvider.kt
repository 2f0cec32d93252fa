/*
 * Exposes a private SharedPreferences file through ContentProvider calls on URIs matching
 * MATCH_DATA, and rebroadcasts every change to it inside the app. Writes from insert, update and
 * delete end in commit. Each commit fires onSharedPreferenceChanged for every changed key, which
 * sends ACTION_WELCOME_MESSAGE_CHANGED carrying that key. URIs that don't match give null from
 * query and insert, and 0 from update and delete.
 */
package com.evdedex.messaging.wm

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.evdedex.messaging.utils.write
import com.evdedex.messaging.wm.WelcomeMessageBroadcastReceiver.Companion.ACTION_WELCOME_MESSAGE_CHANGED
import com.evdedex.messaging.wm.WelcomeMessageBroadcastReceiver.Companion.sendWelcomeMessageEvent
import com.evdedex.messaging.wm.impl.COMMON_KEY
import com.evdedex.messaging.wm.impl.MATCH_DATA
import com.evdedex.messaging.wm.impl.getValueAsCursor
import com.evdedex.messaging.wm.impl.welcomeMessageMimeType
import com.evdedex.messaging.wm.impl.welcomeMessageUriMatcher

internal class WelcomeMessageContentProvider : ContentProvider(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Lazy because context is only set once the provider is attached; onCreate is the first use.
     */
    private val localSharedPreferences: SharedPreferences by lazy {
        context!!.getSharedPreferences(LOCAL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    private val uriMatcher: UriMatcher by lazy {
        context!!.welcomeMessageUriMatcher
    }

    override fun onCreate(): Boolean {
        // Registering here makes every later commit to the file notify this provider.
        localSharedPreferences.registerOnSharedPreferenceChangeListener(this)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? =
        uri.takeIf { uriMatcher.match(it) == MATCH_DATA }
            ?.let { uri ->
                uri.pathSegments.let { pathSegments ->
                    localSharedPreferences.getValueAsCursor(pathSegments.first(), pathSegments.last())
                }
            }

    override fun getType(uri: Uri): String = context!!.welcomeMessageMimeType

    /**
     * Returns the matching URI whether or not the commit succeeds; null values write nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        uri.takeIf { uriMatcher.match(it) == MATCH_DATA }
            ?.also { values?.let { content -> localSharedPreferences.edit().write(content).commit() } }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        (uri.takeIf { uriMatcher.match(it) == MATCH_DATA }
            ?.let { uri ->
                uri.pathSegments.first().let { first ->
                    if (first == COMMON_KEY) localSharedPreferences.edit().clear().commit()
                    else localSharedPreferences.edit().remove(first).commit()
                }
            } == true).let { if (it) 1 else 0 }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        (uri.takeIf { uriMatcher.match(it) == MATCH_DATA }
            ?.let { values?.let { content -> localSharedPreferences.edit().write(content).commit() } == true } == true)
            .let { if (it) 1 else 0 }

    /**
     * The expression body must yield Unit, hence the elvis when context is null.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) =
        context?.sendWelcomeMessageEvent(ACTION_WELCOME_MESSAGE_CHANGED, key) ?: Unit

    companion object {
        private const val LOCAL_SHARED_PREFERENCES_NAME = "welcome.message.preferences.local"
    }
}
