/*
 * Tests the preferences object returned by getWelcomeMessagePreferences, which the manifest's
 * content provider serves. A receiver on "action.welcome.message.changed" collects the "value"
 * extra of each broadcast, so each write and each removal should report its key. The test writes
 * one value of each type in a single commit and reads them back. It checks that they land in the
 * "welcome.message.preferences.local" file, then removes one key and clears the rest, checking
 * what missing keys read as.
 */
package com.evdedex.infra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.evdedex.messaging.wm.getWelcomeMessagePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 3: the welcome message store, served by the WelcomeMessageContentProvider of the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeMessageStoreTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun storeIsServedByTheProviderAndBroadcastsEachChange() {
        // Nullable because getStringExtra returns null when the extra is absent.
        val changedKeys = mutableListOf<String?>()
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                changedKeys += intent.getStringExtra("value")
            }
        }, IntentFilter("action.welcome.message.changed"))

        val preferences = context.getWelcomeMessagePreferences()
        // commit is expected to return true for this batch of six writes of different types.
        assertTrue(preferences.edit()
            .putString("content", "Hello")
            .putInt("frequency", 1)
            .putLong("time", 1234567890123L)
            .putBoolean("enabled", true)
            .putFloat("ratio", 0.5f)
            .putStringSet("brands", mutableSetOf("b1", "b2"))
            .commit())

        assertEquals("Hello", preferences.getString("content", ""))
        assertEquals(1, preferences.getInt("frequency", 0))
        assertEquals(1234567890123L, preferences.getLong("time", 0L))
        assertTrue(preferences.getBoolean("enabled", false))
        assertEquals(0.5f, preferences.getFloat("ratio", 0f))
        assertEquals(setOf("b1", "b2"), preferences.getStringSet("brands", mutableSetOf()))
        // a null default reads back without failing
        assertNull(preferences.getString("nothing-stored", null))
        // the values live in the provider's own preferences file
        assertEquals("Hello", context.getSharedPreferences("welcome.message.preferences.local", Context.MODE_PRIVATE)
            .getString("content", null))

        // remove takes one key at once; a missing string reads as "" and a missing number as -1
        preferences.edit().remove("content")
        // The removal takes effect without commit or apply. The caller's default "default" is
        // ignored and "" comes back.
        assertEquals("", preferences.getString("content", "default"))
        // Only content was removed; frequency still reads 1.
        assertEquals(1, preferences.getInt("frequency", 0))
        // clear also acts at once, with no commit.
        preferences.edit().clear()
        // A missing number reads -1 whatever default is passed, and a missing boolean reads false
        // even with the default true.
        assertEquals(-1, preferences.getInt("frequency", 0))
        assertEquals(-1L, preferences.getLong("time", 0L))
        assertFalse(preferences.getBoolean("enabled", true))

        // Broadcasts are delivered on the main looper, so it is idled before the collected keys
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // containsAll leaves room for keys the check does not name, such as "brands" or any that
        // clear reports.
        assertTrue(changedKeys.toString(), changedKeys.containsAll(listOf("content", "frequency", "time", "enabled", "ratio")))
        // the removal broadcast too
        assertEquals(2, changedKeys.count { it == "content" })
    }
}
