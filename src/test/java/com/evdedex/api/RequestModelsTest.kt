/*
 * Checks that request models build the expected socket frames and that response models read
 * replies back. Each request is serialized with a request id passed to toJsonString. The frame
 * helper then parses the JSON, asserts the common envelope and returns the object so each test
 * checks only the body and metadata. The cases cover publish events with text, structured content,
 * chat state and accept status, plus a download-URL request and a subscribe request. The last test
 * also builds Response objects from reply JSON and reads the request id, code and body fields,
 * including what an absent field reads as.
 */
package com.evdedex.api

import com.evdedex.api.request.GenerateURLForDownloadFile
import com.evdedex.api.request.PublishEvent
import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.api.request.message.StructuredContentPublishMessage
import com.evdedex.api.request.message.TextPublishMessage
import com.evdedex.api.response.model.ContentType
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo
import com.evdedex.infra.model.types.ChatState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 14: the request models and the socket frames they build. */
@RunWith(RobolectricTestRunner::class)
class RequestModelsTest {

    /**
     * Asserts the envelope every request shares: kind "req", the id given to toJsonString, and the
     * API type name.
     */
    private fun frame(json: String, id: Long, type: String): JSONObject {
        val frame = JSONObject(json)
        assertEquals("req", frame.getString("kind"))
        assertEquals(id, frame.getLong("id"))
        assertEquals(type, frame.getString("type"))
        return frame
    }

    @Test
    fun publishEventBuildsTextAndStructuredContentMessages() {
        // This overload takes no separate dialog id. The padded "  hello  " is read back as
        // "hello", so the text is expected to be trimmed.
        val text = frame(PublishEvent("conv1", TextPublishMessage("  hello  "), PublishEvent.Type.ContentEvent,
                ContentType.text_plain, "ev1").toJsonString(7), 7, "ms.PublishEvent")
        // No DeliveryStatusUpdateInfo was passed, so the frame is expected to have no metadata key
        // at all, not an empty one.
        assertFalse(text.has("metadata"))
        val body = text.getJSONObject("body")
        assertEquals("conv1", body.getString("dialogId")) // the main dialog has the conversation's id
        assertEquals("conv1", body.getString("conversationId"))
        assertEquals("ev1", body.getString("eventId"))
        val event = body.getJSONObject("event")
        assertEquals("ContentEvent", event.getString("type"))
        assertEquals("text/plain", event.getString("contentType"))
        assertEquals("hello", event.getString("message"))

        // Structured content travels as a JSON string; the message field is expected to hold
        // exactly this text, not a parsed object.
        val content = """{"type":"vertical","elements":[{"type":"text","text":"hi"}]}"""
        val metadata = JSONArray("""[{"type":"ExternalId","id":"card-1"}]""")
        // This overload takes the dialog id before the conversation id, so dialogId "dlg2" and
        // conversationId "conv2" differ here.
        val structured = frame(PublishEvent("dlg2", "conv2", StructuredContentPublishMessage(content),
                PublishEvent.Type.ContentEvent, ContentType.text_plain, "ev2", DeliveryStatusUpdateInfo(metadata))
                .toJsonString(8), 8, "ms.PublishEvent")
        // The metadata given through DeliveryStatusUpdateInfo sits at the top level of the frame,
        // beside body, not inside the event.
        assertEquals(metadata.toString(), structured.getJSONArray("metadata").toString())
        assertEquals("dlg2", structured.getJSONObject("body").getString("dialogId"))
        assertEquals(content, structured.getJSONObject("body").getJSONObject("event").getString("message"))
    }

    @Test
    fun publishEventBuildsChatStateAndAcceptStatus() {
        val chat = frame(PublishEvent("dlg", "conv", PublishEvent.Type.ChatStateEvent, ChatState.COMPOSING)
                .toJsonString(1), 1, "ms.PublishEvent").getJSONObject("body")
        // The expected text is parsed and printed again by org.json, so both sides are serialized
        // the same way. The event is expected to hold only type and chatState.
        assertEquals("""{"type":"ChatStateEvent","chatState":"COMPOSING"}""".let(::JSONObject).toString(),
                chat.getJSONObject("event").toString())
        // A chat-state event built without an event id leaves eventId out of the body.
        assertFalse(chat.has("eventId"))

        val metadata = JSONArray("""[{"type":"ActionReason","reason":"seen"}]""")
        // The status string is passed through as is. The int array 3, 5 becomes the JSON array
        // sequenceList, printed "[3,5]".
        val accept = frame(PublishEvent("dlg", "conv", PublishEvent.Type.AcceptStatusEvent, "READ", intArrayOf(3, 5),
                DeliveryStatusUpdateInfo(metadata)).toJsonString(2), 2, "ms.PublishEvent")
        val event = accept.getJSONObject("body").getJSONObject("event")
        assertEquals("READ", event.getString("status"))
        assertEquals("[3,5]", event.getJSONArray("sequenceList").toString())
        assertEquals(metadata.toString(), accept.getJSONArray("metadata").toString())
    }

    @Test
    fun otherRequestsAndTheRepliesThatCarryTheIdBack() {
        val download = frame(GenerateURLForDownloadFile("files/a.png").toJsonString(9), 9, "ms.GenerateURLForDownloadFile")
        assertEquals("files/a.png", download.getJSONObject("body").getString("relativePath"))

        val subscribe = frame(SubscribeMessagingEvents("conv", "dlg", null).toJsonString(10), 10, "ms.SubscribeMessagingEvents")
        // Comparing the whole body as text shows that the conversation id "conv" is not in the
        // body either, only dialogId.
        assertEquals("""{"dialogId":"dlg"}""", subscribe.getJSONObject("body").toString()) // a null fromSeq is left out

        // reqId 7 is read as the Long requestId, and code and body.sequence are read from the
        // reply.
        val reply = PublishEvent.Response(JSONObject("""{"kind":"resp","reqId":7,"code":200,"type":"ms.PublishEventResponse","body":{"sequence":4}}"""))
        assertEquals(7L, reply.requestId)
        assertEquals(200, reply.code)
        assertEquals(4, reply.body.sequence)
        // A body without sequence reads as -1 instead of throwing.
        assertEquals(-1, PublishEvent.Response(JSONObject("""{"reqId":8,"body":{}}""")).body.sequence)
        // Only reqId and code are present here, yet the Response still yields the code 400.
        assertEquals(400, SubscribeMessagingEvents.Response(JSONObject("""{"reqId":10,"code":400}""")).code)
    }
}
