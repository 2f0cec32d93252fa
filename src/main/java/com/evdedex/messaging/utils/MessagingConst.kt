/*
 * Keeps shared string constants for messaging in one object. As const vals they are inlined into
 * callers at compile time, so changing a value means recompiling the code that uses it.
 */
package com.evdedex.messaging.utils

object MessagingConst {
    const val KEY_TYPE = "type"
    const val VALUE_WELCOME_MESSAGE = "WelcomeMessage"
    const val VALUE_PROACTIVE = "Proactive"
    const val KEY_EVENT = "event"
    const val KEY_CONTENT_TYPE = "contentType"
    const val VALUE_TEXT_PLAIN = "text/plain"
    const val KEY_MESSAGE = "message"
    const val KEY_QUICK_REPLIES = "quickReplies"
    const val KEY_RICH_CONTENT = "content"
    const val VALUE_CONTENT_EVENT = "ContentEvent"
    const val VALUE_RICH_CONTENT_EVENT = "RichContentEvent"
}
