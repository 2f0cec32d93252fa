package com.evdedex.infra.model

/**
 * The first message shown to the consumer in a conversation, with the quick-reply options offered
 * under it and how often it is shown.
 */
class LPWelcomeMessage(val welcomeMessage: String?) {

    var messageOptions: List<MessageOption> = emptyList()

    /**
     * FIRST_TIME_CONVERSATION is also what fromOrdinal falls back to.
     */
    var messageFrequency: MessageFrequency = MessageFrequency.FIRST_TIME_CONVERSATION

    enum class MessageFrequency {
        /**
         * fromOrdinal maps these by ordinal, so new constants go at the end.
         */
        FIRST_TIME_CONVERSATION,
        EVERY_CONVERSATION;

        companion object {
            /**
             * An ordinal no constant has gives FIRST_TIME_CONVERSATION, the default frequency.
             */
            @JvmStatic
            fun fromOrdinal(ordinal: Int): MessageFrequency =
                entries.getOrElse(ordinal) { FIRST_TIME_CONVERSATION }
        }
    }
}
