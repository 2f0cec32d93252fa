package com.evdedex.messaging.provider

import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.FileMessage

/**
 * Provider implementation class for getting additional information of file message.
 *
 * @param messaging [Messaging] instance for Convenience API
 */
internal class FileMessageProviderImpl(private val messaging: Messaging) : FileMessageProvider {

    /**
     * Returns null when no file details are found for the row ID. The lookup goes to the Messaging
     * files component.
     */
    override fun getFileByMessageRowId(messageRowId: Long): FileMessage? {
        return messaging.amsFiles.getFileByMessageRowId(messageRowId)
    }
}
