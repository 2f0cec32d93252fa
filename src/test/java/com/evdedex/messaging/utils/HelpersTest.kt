package com.evdedex.messaging.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 15: the helpers the jobs use. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    @Test
    fun versionComparisonDecidesOnTheFirstDifferingPart() {
        // Parts compare as numbers: 10 beats 9, though "10" sorts before "9" as text.
        assertTrue("3.10.0".isVersionNewer("3.9.5"))
        assertFalse("3.9.5".isVersionNewer("3.10.0"))
        assertFalse("2.1".isVersionNewer("2.1"))
        // a blank version loses to a valid one, on either side
        assertTrue("1.0".isVersionNewer(""))
        assertFalse("".isVersionNewer("1.0"))
        // only the leading numeric part counts
        assertFalse("2.1-beta".isVersionNewer("2.1"))
        assertTrue("2.1".isVersionNewer("2.0.9"))
        // a missing part counts as 0: a patch release is newer than its base release
        assertTrue("3.9.1".isVersionNewer("3.9"))
        assertFalse("3.9".isVersionNewer("3.9.1"))
    }

    @Test
    fun syncedTimestampAddsTheServerClockDiff() {
        // The diff is set on ClockUtils itself, so it is reset to 0 for other tests. Here 1000 +
        // (-200) = 800.
        ClockUtils.setClockDiff(-200)
        assertEquals(800L, ClockUtils.addDiffToTimestamp(1000))
        ClockUtils.setClockDiff(0)
    }
}
