package com.evdedex.messaging.model

enum class AcUserType{
    CONTROLLER,
    HUMAN,
    BOT,
    UNKNOWN;

    companion object {
        // Important to use @JvmStatic in order to be callable to Java classes
        @JvmStatic
        fun typeOfOrDefault(ordinal: Int, type: AcUserType): AcUserType {
            // An ordinal outside 0..3, such as -1 or 4, yields the given default instead of
            // throwing.
            return values().getOrNull(ordinal) ?: type
        }
    }
}
