package com.evdedex.api.response.types;

/**
 * The kind of a dialog inside a conversation: the main dialog, or the survey that follows it.
 */
public enum DialogType {
    MAIN,
    POST_SURVEY;

    /**
     * @return the type of that name, or null for an empty or unknown one
     */
    public static DialogType parse(String type) {
        // The match is exact, so "main" or null gives null.
        for (DialogType dialogType : values()) {
            if (dialogType.name().equals(type)) {
                return dialogType;
            }
        }
        return null;
    }
}
