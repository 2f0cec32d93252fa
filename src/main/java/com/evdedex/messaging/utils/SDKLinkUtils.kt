/*
 * Finds web links in text using a brand regex from Configuration. When that setting is blank or
 * fails to compile, it uses the default web URL pattern instead. containsLink only checks whether
 * a first match exists.
 */
@file:JvmName("SDKLinkUtils")

package com.evdedex.messaging.utils

import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging.R
import com.evdedex.infra.utils.patterns.PatternsCompat
import java.util.regex.PatternSyntaxException

internal fun containsLink(text: String): Boolean = findFirstWebLink(text) != null

internal fun findFirstWebLink(text: String): String? {
    // The setting is read and compiled on every call, so a configuration change takes effect
    // immediately.
    val brandRegex = Configuration.getString(R.string.lp_bubble_url_links_regex)

    // Falls back to the default web URL pattern when the brand regex is missing or invalid
    val regex = if (brandRegex.isNullOrBlank()) {
        PatternsCompat.AUTOLINK_WEB_URL.toRegex()
    } else {
        try {
            brandRegex.toRegex()
        } catch (exception: PatternSyntaxException) {
            PatternsCompat.AUTOLINK_WEB_URL.toRegex()
        }
    }

    // Only the first match's text is returned, and null means no link was found.
    return regex.find(text)?.value
}
