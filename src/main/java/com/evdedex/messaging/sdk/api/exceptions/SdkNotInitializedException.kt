package com.evdedex.messaging.sdk.api.exceptions

/**
 * Indicates that the Messaging SDK was never initialized prior to invocation.
 */
class SdkNotInitializedException : IllegalStateException {
    /**
     * The no-argument and cause-only forms both fall back to DEFAULT_MESSAGE; the message-taking
     * forms keep a null message as given.
     */
    constructor() : super(DEFAULT_MESSAGE)
    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(cause: Throwable?) : super(DEFAULT_MESSAGE, cause)

    companion object {
        const val DEFAULT_MESSAGE = "EvdeDex SDK is not initialized."
    }
}
