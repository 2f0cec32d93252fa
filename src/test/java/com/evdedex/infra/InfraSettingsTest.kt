package com.evdedex.infra

import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging.R as InfraR
import com.evdedex.messaging.sdk.R
import com.evdedex.messaging.sdk.api.LPConfig
import com.evdedex.messaging.sdk.api.model.ConsumerProfile
import com.evdedex.messaging.utils.containsLink
import com.evdedex.messaging.utils.findFirstWebLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Jobs 1, 2 and 15: feature settings through LPConfig and Configuration, the consumer profile,
 * and finding links in message text.
 */
@RunWith(RobolectricTestRunner::class)
class InfraSettingsTest {

    @Before
    fun setUp() {
        // Every test reads settings, which need Infra set up with the test application first.
        Infra.instance.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun lpConfigSetsKnownBoolsForTheSdkAndIgnoresUnknownIds() {
        val id = R.bool.lp_hide_welcome_message_on_clear_history
        // the resource value until the app sets one
        assertFalse(LPConfig.get(id))
        LPConfig.set(id, true)
        try {
            assertTrue(LPConfig.get(id))
            // the SDK's own code reads the same setting through its R class
            assertTrue(Configuration.getBoolean(InfraR.bool.lp_hide_welcome_message_on_clear_history))
        } finally {
            // Restored even when an assertion fails, so the value set through LPConfig does not
            // carry into later tests in the same process.
            LPConfig.set(id, false)
        }
        assertFalse(LPConfig.get(id))

        // an id that is no R.bool is refused: not stored, read as false, the resource untouched
        val unknown = R.integer.lp_welcome_message_delay_in_seconds
        LPConfig.set(unknown, true)
        assertFalse(LPConfig.get(unknown))
        // The integer resource still reads its own value, 1.
        assertEquals(1, Configuration.getInteger(unknown))
    }

    @Test
    fun consumerProfileBuildsAUserProfileWithEachValueInItsPlace() {
        // Every builder value is different, so two fields swapped, such as first and last name,
        // fail a check.
        val profile = ConsumerProfile.Builder()
            .firstName("Ada")
            .lastName("Lovelace")
            .nickname("ada")
            .phoneNumber("+44 20 7946 0000")
            .avatarUrl("https://example.com/ada.png")
            .build()
            .toUserProfile()

        assertEquals("Ada", profile.firstName)
        assertEquals("Lovelace", profile.lastName)
        assertEquals("+44 20 7946 0000", profile.phoneNumber)
        assertEquals("ada", profile.nickname)
        assertEquals("https://example.com/ada.png", profile.avatarUrl)
        // the verbose log of the built profile holds none of the personal values
        val logged = ShadowLog.getLogsForTag("UserProfile").joinToString { it.msg }
        // The log text is the failure message, so a leak shows what was written.
        assertTrue(logged, logged.startsWith("Built a") && "Ada" !in logged && "7946" !in logged)
    }

    @Test
    fun findsTheFirstWebLinkInText() {
        // Of two links the first in the text wins, with its query string.
        assertEquals("https://www.example.com/help?topic=1",
            findFirstWebLink("See https://www.example.com/help?topic=1 or www.example.org"))
        // A link without a scheme is returned as written, with no scheme added.
        assertEquals("www.example.org", findFirstWebLink("or try www.example.org today"))
        // A bare domain with a path counts as a link, without www or a scheme.
        assertTrue(containsLink("docs at example.com/start"))
        // no link: plain words, and the host of an e-mail address
        assertNull(findFirstWebLink("no link in here"))
        assertFalse(containsLink("write to info@example.com"))
    }
}
