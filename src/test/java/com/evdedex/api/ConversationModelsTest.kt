/*
 * Checks, under Robolectric, how the conversation models read JSON. The history details are
 * expected to order dialogs by creation time, derive missing end times, states and close reasons,
 * and group participants by role. Inputs that must be refused are expected to throw
 * BadConversationException. The CSAT show status is expected to map to and from its stored value.
 * A change notification is expected to keep only the changes it can use, and ConversationData to
 * take its TTR defaults from a change without a TTR block.
 */
package com.evdedex.api

import com.evdedex.api.exception.BadConversationException
import com.evdedex.api.response.events.ExConversationChangeNotification
import com.evdedex.api.response.model.CobrowseDialog
import com.evdedex.api.response.model.ConversationINCADetails
import com.evdedex.api.response.model.Participants
import com.evdedex.api.response.types.CSAT
import com.evdedex.api.response.types.CloseReason
import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.DialogState
import com.evdedex.api.response.types.DialogType
import com.evdedex.api.response.types.TTRType
import com.evdedex.messaging.model.ConversationData
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation models the change notifications and the history rest on. */
@RunWith(RobolectricTestRunner::class)
class ConversationModelsTest {

    /**
     * The fixture lists d2 before d1, mixes role case, has an unknown role ALIEN and no "state"
     * key, so each model rule below has something to act on.
     */
    private val conversation = """
        {"convId":"c1","startTs":1000,"endTs":5000,"stage":"OPEN","closeReason":"AGENT","csatRate":4,
         "participants":[{"id":"con1","role":"CONSUMER"},{"id":"ag1","role":"ASSIGNED_AGENT"},
                         {"id":"m1","role":"manager"},{"id":"x","role":"ALIEN"}],
         "dialogs":[
           {"dialogId":"d2","dialogType":"POST_SURVEY","creationTs":3000,"participantsDetails":[{"id":"ag1","role":"assigned_agent"}]},
           {"dialogId":"d1","dialogType":"MAIN","channelType":"MESSAGING","creationTs":1000,"endTs":3000,"state":"CLOSE","closedBy":"CONSUMER"}]}"""

    @Test
    fun historyDetailsSortDialogsFixTheirTimestampsAndFillWhatTheyLack() {
        val details = ConversationINCADetails(JSONObject(conversation))
        assertEquals("c1", details.conversationId)
        assertEquals(ConversationState.OPEN, details.state) // no "state": the stage stands in
        assertEquals(CloseReason.AGENT, details.closeReason)

        // Destructuring takes the first two dialogs, so this expects them ordered by creationTs:
        // d1 at 1000 before d2 at 3000, though the JSON lists d2 first.
        val (d1, d2) = details.dialogs
        assertEquals("d1", d1.dialogId)
        assertEquals(2999L, d1.endTs) // ends 1 ms before the next dialog starts
        assertEquals(DialogState.CLOSE, d1.state)
        assertEquals(CloseReason.CONSUMER, d1.closeReason)
        assertEquals("d2", d2.dialogId)
        assertEquals(DialogType.POST_SURVEY, d2.dialogType)
        assertEquals(DialogState.OPEN, d2.state) // inherited from the conversation
        assertTrue(d2.isOpen)
        // d2 has no closedBy, so its close reason is expected to fall back to the conversation's
        // closeReason AGENT.
        assertEquals(CloseReason.AGENT, d2.closeReason)
        assertEquals("c1", d2.conversationId)
        // Lower-case "assigned_agent" in a dialog's participant details is still expected under
        // ASSIGNED_AGENT.
        assertArrayEquals(arrayOf("ag1"), d2.participantsDetails.ASSIGNED_AGENT)
    }

    @Test
    fun participantsAreGroupedByRoleAndUnknownRolesDropped() {
        val participants = ConversationINCADetails(JSONObject(conversation)).participants
        assertArrayEquals(arrayOf("con1"), participants.CONSUMER)
        assertArrayEquals(arrayOf("ag1"), participants.ASSIGNED_AGENT)
        // Lower-case "manager" is expected under MANAGER, although parse rejects that spelling, so
        // the grouping does not rest on parse's exact-name match alone.
        assertArrayEquals(arrayOf("m1"), participants.MANAGER)
        // ALL_AGENTS is expected to hold the assigned agent and the manager in the order they are
        // listed.
        assertArrayEquals(arrayOf("ag1", "m1"), participants.ALL_AGENTS)
        // A role with nobody in it is expected as an empty array, not null.
        assertArrayEquals(arrayOf<String>(), participants.CONTROLLER)
        // ALIEN's participant "x" is expected to be left out; ag1 appears once.
        assertArrayEquals(arrayOf("con1", "ag1", "m1"), participants.extractAllParticipantsIds())
        assertNull(Participants.ParticipantRole.parse("manager")) // parse takes the exact name
    }

    @Test
    fun badConversationsAreRejected() {
        // Each input lacks one of convId, startTs or endTs, and each must throw; reaching fail
        // means the constructor accepted it.
        for (bad in listOf("""{"convId":"c1","startTs":0}""", """{"convId":"c1","endTs":0}""", """{"startTs":1,"endTs":2}""")) {
            try {
                ConversationINCADetails(JSONObject(bad))
                fail("accepted $bad")
            } catch (expected: BadConversationException) {
            }
        }
        // missing timestamps are kept as -1; no dialogs gives an empty array
        val open = ConversationINCADetails(JSONObject("""{"convId":"c2","state":"OPEN"}"""))
        // c2 has neither timestamp yet is accepted, so a missing timestamp alone does not cause
        // rejection here.
        assertEquals(-1L, open.startTs)
        assertEquals(0, open.dialogs.size)
        assertEquals(ConversationState.OPEN, open.state)
    }

    @Test
    fun csatShowStatusComesFromTheRatingAndTheStoredValue() {
        // The fixture's csatRate of 4 is expected to give SHOWN, and an empty object NOT_SHOWN.
        assertEquals(CSAT.CSAT_SHOW_STATUS.SHOWN, ConversationINCADetails(JSONObject(conversation)).csat.isShowedCsat())
        assertEquals(CSAT.CSAT_SHOW_STATUS.NOT_SHOWN, CSAT(JSONObject("{}")).isShowedCsat())
        for (status in CSAT.CSAT_SHOW_STATUS.values()) {
            // Each status must come back from its own csatValue, so no two statuses may share a
            // value.
            assertEquals(status, CSAT.CSAT_SHOW_STATUS.getShownCsatForValue(status.csatValue))
        }
        // 42 is expected to match no status and map to NO_VALUE.
        assertEquals(CSAT.CSAT_SHOW_STATUS.NO_VALUE, CSAT.CSAT_SHOW_STATUS.getShownCsatForValue(42))
    }

    @Test
    fun changeNotificationKeepsTheGoodChanges() {
        val notification = ExConversationChangeNotification(JSONObject("""
            {"kind":"notification","type":"cqm.ExConversationChangeNotification","body":{"subscriptionId":"sub1","changes":[
              {"type":"UPSERT","result":{"convId":"c1","conversationDetails":{"startTs":1000,"state":"OPEN",
                 "ttr":{"ttrType":"URGENT","value":60},"dialogs":[{"dialogId":"c1","channelType":"COBROWSE","metaData":{"a":1}}]}}},
              {"type":"UPSERT","result":{"convId":"c2","conversationDetails":{"startTs":0}}}]}}"""))
        assertEquals("sub1", notification.body.subscriptionId)
        // The second change, c2 with startTs 0, is expected to be dropped; single() fails unless
        // exactly one change is kept.
        val result = notification.body.changes.single().result
        assertEquals("c1", result.convId)
        assertEquals(ConversationState.OPEN, result.conversationDetails.state)
        assertEquals("URGENT", result.conversationDetails.ttr.ttrType)
        // A COBROWSE dialog is expected to come back as CobrowseDialog, with its metaData object
        // kept as its JSON text.
        assertEquals("{\"a\":1}", (result.conversationDetails.dialogs.single() as CobrowseDialog).metaData)

        // a conversation without a TTR block is NORMAL, its TTR unknown
        val noTtr = ExConversationChangeNotification(JSONObject("""{"body":{"subscriptionId":"sub1","changes":[
              {"type":"UPSERT","result":{"convId":"c3","conversationDetails":{"startTs":1000,"state":"OPEN",
                 "participants":[{"id":"con1","role":"CONSUMER"}]}}}]}}"""))
        val data = ConversationData(ConversationState.OPEN, noTtr.body.changes.single().result, "brand")
        // Comparing pairs checks both defaults at once: NORMAL type and a TTR value of -1.
        assertEquals(TTRType.NORMAL to -1L, data.conversationTTRType to data.ttrValue)
    }
}
