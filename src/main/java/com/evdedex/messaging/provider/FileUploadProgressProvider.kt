package com.evdedex.messaging.provider

/**
 * This interface exposes methods to get various details about the messages which are being uploaded.
 */
internal interface FileUploadProgressProvider {

    /**
     * This method builds a comma-separated list of row IDs of in-progress uploads.
     *
     * @return a comma-separated list of row IDs of in-progress uploads
     */
    fun getInProgressUploadMessageRowIdsString(): String
}
