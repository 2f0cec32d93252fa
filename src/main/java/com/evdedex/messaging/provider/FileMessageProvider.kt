package com.evdedex.messaging.provider

import com.evdedex.messaging.model.FileMessage

/**
 * This interface exposes methods for getting additional information of file message.
 */
internal interface FileMessageProvider {

    /**
     * This method returns file details for requested file message.
     *
     * @param messageRowId The ID of the entry in the database that represent the file message
     *
     * @return [FileMessage] instance that represent file message
     */
    fun getFileByMessageRowId(messageRowId: Long): FileMessage?
}
