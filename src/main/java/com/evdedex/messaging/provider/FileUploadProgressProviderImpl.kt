package com.evdedex.messaging.provider

import com.evdedex.messaging.Messaging

/**
 * This class is implementing [FileUploadProgressProvider] interface.
 * this class is providing certain methods to the consumer to get various details about the messages
 * which are in the progress of uploading in SDK.
 */
internal class FileUploadProgressProviderImpl(private val messaging: Messaging) :
    FileUploadProgressProvider {

    /**
     * Hands the call straight to Messaging, so the list format is whatever Messaging builds.
     */
    override fun getInProgressUploadMessageRowIdsString(): String =
        messaging.getInProgressUploadMessageRowIdsString()
}
