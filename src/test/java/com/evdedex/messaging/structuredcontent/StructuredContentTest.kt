/*
 * Parses a structured-content JSON tree with ElementParser and ActionParser, then checks the
 * result by walking it with a recording ElementVisitor. The shared `content` fixture nests a
 * carousel of layouts and a quick-replies block inside a vertical layout. It ends with an unknown
 * element and a button without a title, so the tests can see what the parser drops. Other tests
 * cover how a button's actions are reordered, which link uri is used, what makes a parse return
 * null, where a publish-text tooltip comes from and which content counts as empty.
 */
package com.evdedex.messaging.structuredcontent

import android.net.Uri
import com.evdedex.messaging.structuredcontent.model.actions.LinkAction
import com.evdedex.messaging.structuredcontent.model.actions.NavigateAction
import com.evdedex.messaging.structuredcontent.model.actions.PublishTextAction
import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.LinkElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement
import com.evdedex.messaging.structuredcontent.model.elements.basic.WebViewElement
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement
import com.evdedex.messaging.structuredcontent.parsers.ActionParser
import com.evdedex.messaging.structuredcontent.parsers.ElementParser
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 13: structured content parsed into an element tree and visited. */
@RunWith(RobolectricTestRunner::class)
class StructuredContentTest {

    /** Records each element it visits, walking into the children of the complex ones. */
    private class RecordingVisitor : ElementVisitor {
        /**
         * One entry per visited element in visit order, with the text or title added for text
         * elements and buttons.
         */
        val visited = ArrayList<String>()
        /**
         * Each child's accept dispatches back to the matching visit, so the walk is depth-first
         * and a nested layout's children follow it directly.
         */
        private fun walk(children: List<SimpleElement>) = children.forEach { it.accept(this) }
        /**
         * The layout is recorded before its children are walked, so a parent always comes before
         * what it contains.
         */
        override fun visit(layoutElement: LayoutElement) {
            visited.add(if (layoutElement.isVertical) "vertical" else "horizontal"); walk(layoutElement.elements)
        }
        override fun visit(textElement: TextElement) { visited.add("text:" + textElement.text) }
        override fun visit(linkElement: LinkElement) { visited.add("link") }
        override fun visit(buttonElement: ButtonElement) { visited.add("button:" + buttonElement.title) }
        override fun visit(imageElement: ImageElement) { visited.add("image") }
        override fun visit(mapElement: MapElement) { visited.add("map") }
        override fun visit(webViewElement: WebViewElement) { visited.add("webview") }
        /**
         * Only layouts, carousels and quick replies recurse; every other visit records a single
         * entry.
         */
        override fun visit(carouselElement: CarouselElement) { visited.add("carousel"); walk(carouselElement.elements) }
        override fun visit(quickRepliesElement: QuickRepliesElement) { visited.add("quickReplies"); walk(quickRepliesElement.replies) }
    }

    /**
     * Seven root children. The last two are meant to be dropped, so indices 0 to 4 of the parsed
     * elements match the JSON order. The button's four actions interleave publishText with other
     * action types to show the reordering.
     */
    private val content = JSONObject("""
        {"type":"vertical","elements":[
          {"type":"text","text":"Hello","tooltip":"greeting","style":{"bold":true,"color":"#ff0000","size":"large"}},
          {"type":"button","title":"Buy","click":{"actions":[
              {"type":"publishText","name":"first","text":"Buy one"},
              {"type":"link","name":"site","uri":"https://shop.example/item","android":{"uri":"shop://item"}},
              {"type":"navigate","name":"go","la":32.1,"lo":34.8},
              {"type":"publishText","name":"second","text":"I want it"}]}},
          {"type":"image","url":"https://shop.example/a.png","caption":"A"},
          {"type":"carousel","padding":10,"elements":[
              {"type":"vertical","elements":[{"type":"text","text":"card"}]},
              {"type":"horizontal","elements":[{"type":"map","la":1.5,"lo":2.5}]}]},
          {"type":"quickReplies","itemsPerRow":3,"replies":[
              {"type":"button","title":"Yes","click":{"actions":[{"type":"publishText","text":"yes"}]}}]},
          {"type":"unknownThing"},
          {"type":"button"}
        ]}""")

    @Test
    fun parsesTheTreeAndTheVisitorVisitsEachElement() {
        val root = ElementParser.parse(content) as LayoutElement
        val visitor = RecordingVisitor()
        // Trace: vertical, Hello, Buy, image, carousel, then its vertical card with its text, its
        // horizontal with the map, then quickReplies and Yes, giving eleven entries.
        root.accept(visitor)
        // the unknown element and the button without its mandatory title are dropped
        assertEquals(listOf("vertical", "text:Hello", "button:Buy", "image", "carousel", "vertical", "text:card",
                "horizontal", "map", "quickReplies", "button:Yes"), visitor.visited)

        val text = root.elements[0] as TextElement
        assertEquals("greeting", text.tooltip)
        assertTrue(text.style.bold)
        assertEquals("#ff0000", text.style.color)
        // italic is absent from the style JSON, so it is expected to be false.
        assertFalse(text.style.italic)

        // publish-text actions come first, each group in its given order
        val actions = (root.elements[1] as ButtonElement).actions
        // JSON order is first, site, go, second; the two publishText actions move to the front and
        // the rest keep their relative order, giving first, second, site, go.
        assertEquals(listOf("first", "second", "site", "go"), actions.map { it.name })
        val link = actions.filterIsInstance<LinkAction>().single()
        assertEquals("shop://item", link.uri) // the android uri overrides the generic one
        val navigate = actions.filterIsInstance<NavigateAction>().single()
        // A delta of 0.0 demands the exact doubles from the JSON.
        assertEquals(32.1, navigate.latitude, 0.0)
        assertEquals(34.8, navigate.longitude, 0.0)

        assertEquals("A", (root.elements[2] as ImageElement).caption)
        assertEquals(10, (root.elements[3] as CarouselElement).padding)
        assertEquals(3, (root.elements[4] as QuickRepliesElement).itemsPerRow)

        // clicking the link opens it
        val app = RuntimeEnvironment.getApplication()
        // The click must start an activity whose data is the android uri; Robolectric's shadow of
        // the application exposes that started intent.
        link.getOnClickListener(app, "conv").onClick()
        assertEquals(Uri.parse("shop://item"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun unknownTypeOrMissingMandatoryKeyGivesNull() {
        // Each case lacks something: a known type, any type, the text's text, the layout's
        // elements, the map's lo, or the image's url.
        assertNull(ElementParser.parse(JSONObject("""{"type":"hologram"}""")))
        assertNull(ElementParser.parse(JSONObject("""{"text":"no type"}""")))
        assertNull(ElementParser.parse(JSONObject("""{"type":"text"}""")))
        assertNull(ElementParser.parse(JSONObject("""{"type":"vertical"}""")))
        assertNull(ElementParser.parse(JSONObject("""{"type":"map","la":1}""")))
        assertNull(ElementParser.parse(JSONObject("""{"type":"image","caption":"no url"}""")))

        // one unknown or malformed action rejects the whole list
        assertNull(ActionParser.parse(JSONArray("""[{"type":"publishText","text":"a"},{"type":"teleport"}]""")))
        assertNull(ActionParser.parse(JSONArray("""[{"type":"link","name":"no uri"}]""")))
        // an element whose actions are rejected is kept, without actions
        assertNull((ElementParser.parse(JSONObject("""{"type":"button","title":"Go","click":{"actions":[{"type":"teleport"}]}}""")) as ButtonElement).actions)
        // A null array gives null, but an empty array gives an empty list.
        assertNull(ActionParser.parse(null))
        assertEquals(0, ActionParser.parse(JSONArray()).size)
    }

    @Test
    fun publishTextTakesItsTooltipFromTheClickMetadata() {
        // Only the BotResponse entry has a tooltip; the ExternalId entry before it does not stop
        // the lookup.
        val metadata = JSONArray("""[{"type":"ExternalId","id":"x"},{"type":"BotResponse","tooltip":"say yes"}]""")
        val actions = ActionParser.parse(JSONArray("""[{"type":"publishText","text":"yes"}]"""), metadata)
        assertEquals("say yes", (actions.single() as PublishTextAction).tooltip)
        // Without metadata, the same action has no tooltip.
        assertNull((ActionParser.parse(JSONArray("""[{"type":"publishText","text":"yes"}]"""), null).single() as PublishTextAction).tooltip)
    }

    @Test
    fun onlyALayoutWithNoElementsIsEmpty() {
        // Only a layout with an elements array that is present and empty counts as empty.
        assertTrue(ElementParser.isStructuredContentEmpty(JSONObject("""{"type":"vertical","elements":[]}""")))
        assertTrue(ElementParser.isStructuredContentEmpty(JSONObject("""{"type":"horizontal","elements":[]}""")))
        assertFalse(ElementParser.isStructuredContentEmpty(content))
        // A layout with no elements key is not empty, even though parsing it gives null, as
        // checked in the other test.
        assertFalse(ElementParser.isStructuredContentEmpty(JSONObject("""{"type":"vertical"}""")))
        // An element with empty text, or an object with no type, is not reported as empty either.
        assertFalse(ElementParser.isStructuredContentEmpty(JSONObject("""{"type":"text","text":""}""")))
        assertFalse(ElementParser.isStructuredContentEmpty(JSONObject("{}")))
    }
}
