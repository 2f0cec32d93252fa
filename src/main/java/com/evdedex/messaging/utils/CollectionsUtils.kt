package com.evdedex.messaging.utils

// Each element is wrapped in double quotes; embedded double quotes are doubled.
internal inline fun <T> Collection<T>.joinToSQLString(delimiter: CharSequence) =
    joinToString(delimiter) { "\"${it.toString().replace("\"", "\"\"")}\"" }
