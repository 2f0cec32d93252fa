package com.evdedex.messaging.utils

import com.evdedex.infra.messaging.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 15: the helpers the jobs use. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun versionComparisonDecidesOnTheFirstDifferingPart() {
        assertTrue("3.10.0".isVersionNewer("3.9.5"))
        assertFalse("3.9.5".isVersionNewer("3.10.0"))
        assertFalse("2.1".isVersionNewer("2.1"))
        // a blank version loses to a valid one, on either side
        assertTrue("1.0".isVersionNewer(""))
        assertFalse("".isVersionNewer("1.0"))
        // only the leading numeric part counts
        assertFalse("2.1-beta".isVersionNewer("2.1"))
        assertTrue("2.1".isVersionNewer("2.0.9"))
    }

    @Test
    fun syncedTimestampAddsTheServerClockDiff() {
        ClockUtils.setClockDiff(-200)
        assertEquals(800L, ClockUtils.addDiffToTimestamp(1000))
        ClockUtils.setClockDiff(0)
    }

    @Test
    fun resourcesComeFromTheSdkPackage() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.resources.getBoolean(R.bool.lp_is_offline_messaging_enabled))
        assertEquals(com.evdedex.messaging.sdk.R.bool.lp_is_offline_messaging_enabled, R.bool.lp_is_offline_messaging_enabled)
    }
}
