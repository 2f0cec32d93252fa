package com.evdedex.infra.utils.patterns;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Patterns for finding links in message text.
 */
public class PatternsCompat {

    /**
     * A web URL (with or without a scheme) that starts a word: the host part of an e-mail address
     * or the tail of a longer name is not taken as a link.
     */
    public static final Pattern AUTOLINK_WEB_URL =
            Pattern.compile("(?<![@\\w.\\-])(?:" + Patterns.WEB_URL.pattern() + ")");
}
