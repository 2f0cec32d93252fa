package com.evdedex.messaging.background.filesharing;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The file extensions, in lower case and without the dot, that the SDK shows as images or plays
 * as voice messages.
 */
public class FileExtensionTypes {

    /**
     * Both sets are unmodifiable, so no caller can change through the shared collection what every
     * other caller sees.
     */
    private static final Collection<String> IMAGE_EXTENSIONS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp")));
    private static final Collection<String> VOICE_EXTENSIONS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("m4a", "mp3", "aac", "wav", "ogg", "amr")));

    /**
     * Entries are lower case without the dot, so a caller must convert first; "JPG" or ".jpg" is
     * not found.
     */
    public static Collection<String> getImageExtensions() {
        return IMAGE_EXTENSIONS;
    }

    public static Collection<String> getVoiceExtensions() {
        return VOICE_EXTENSIONS;
    }
}
