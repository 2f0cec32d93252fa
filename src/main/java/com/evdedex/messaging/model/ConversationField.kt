/*
 * Immutable value holding four strings; as a data class it gets equality, hashing and copy.
 */
package com.evdedex.messaging.model

data class ConversationField(
    val field: String,
    val type: String,
    val userId: String,
    val role: String
)
