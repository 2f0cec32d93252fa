package com.evdedex.api.response.model;

/**
 * The content type of a message, as the server writes it in an event's "contentType".
 */
public enum ContentType {
    /**
     * Constant names use underscores because "/" and "-" are not allowed in identifiers; getText
     * gives the wire form.
     */
    text_plain("text/plain"),
    hosted_file("hosted/file"),
    forms_secure_submission("forms/secure-submission"),
    forms_secure_invitation("forms/secure-invitation");

    private final String mText;

    ContentType(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    /**
     * @return the content type written as the given text, or null for an unknown one
     */
    public static ContentType fromText(String text) {
        for (ContentType contentType : values()) {
            // The match is exact and case-sensitive; a null text matches nothing and yields null.
            if (contentType.mText.equals(text)) {
                return contentType;
            }
        }
        return null;
    }
}
