/*
 * Compares dotted numeric version strings. Each one is cut to its leading digits-and-dots prefix
 * of up to three parts, and the parts are compared as integers.
 */
package com.evdedex.messaging.utils

import kotlin.math.max

private val VERSION_REGEX = "^\\d+(\\.\\d+)?(\\.\\d+)?".toRegex()

internal fun String.isVersionNewer(value: String): Boolean {
    // A valid version is newer than a blank one, and a blank one is never newer than a valid
    // version.
    if (isNotBlank() && this.matches(VERSION_REGEX) && value.isBlank()) {
        return true
    }

    if (isBlank() && value.isNotBlank() && value.matches(VERSION_REGEX)) {
        return false
    }

    if (this == value) return false

    val current = splitAsVersion()
    val other = value.splitAsVersion()

    // The first differing component decides the result
    for (i in 0 until max(current.size, other.size)) {
        // A missing part counts as 0, so a patch release ranks higher: "1.2.3" is newer than
        // "1.2".
        val versionCurrent = current.getOrNull(i)?.toIntOrNull() ?: 0
        val versionOther = other.getOrNull(i)?.toIntOrNull() ?: 0
        if (versionCurrent != versionOther) return versionCurrent > versionOther
    }
    return false
}

private fun String.splitAsVersion(): List<String> {
    val matches = VERSION_REGEX.findAll(this)
    return if (matches.lastOrNull() != null) {
        matches.last().value
            .also { println(it) }
            .split(".")
    } else {
        // Text with no numeric prefix becomes a single Int.MIN_VALUE part, so it ranks below any
        // real version: "1.0".isVersionNewer("abc") compares 1 with Int.MIN_VALUE and returns
        // true.
        listOf(Int.MIN_VALUE.toString())
    }
}
