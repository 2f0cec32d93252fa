package com.evdedex.api.request.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file message: the file's path on the file-sharing service, its type and caption, and a
 * base64 preview, as the "message" object of a hosted_file ContentEvent.
 */
public class FilePublishMessage extends BasePublishMessage {

    public static final String RELATIVE_PATH = "relativePath";
    public static final String FILE_TYPE = "fileType";
    public static final String CAPTION = "caption";
    public static final String PREVIEW = "preview";

    private final String mRelativePath;
    private final String mFileType;
    private final String mCaption;
    private final String mPreview;

    public FilePublishMessage(String relativePath, String fileType, String caption, String preview) {
        mRelativePath = relativePath;
        mFileType = fileType;
        mCaption = caption;
        mPreview = preview;
    }

    public FilePublishMessage(JSONObject message) {
        // optString turns a missing key into an empty string, so the fields read from JSON are
        // never null.
        this(message.optString(RELATIVE_PATH), message.optString(FILE_TYPE), message.optString(CAPTION), message.optString(PREVIEW));
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getFileType() {
        return mFileType;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getPreview() {
        return mPreview;
    }

    /**
     * @return the message object sent on the wire
     */
    @Override
    public JSONObject getMessage() {
        JSONObject message = new JSONObject();
        try {
            // Android's JSONObject.put drops the key for a null value, so null fields from the
            // four-argument constructor are left out of the object.
            message.put(RELATIVE_PATH, mRelativePath);
            message.put(FILE_TYPE, mFileType);
            message.put(CAPTION, mCaption);
            message.put(PREVIEW, mPreview);
        } catch (JSONException ignored) {
            // put only throws for a null key or a non-finite number
        }
        return message;
    }

    @Override
    public PublishMessageType getType() {
        return PublishMessageType.FILE;
    }

    @Override
    public String getMessageText() {
        // This is null when the caption is null, which only the four-argument constructor allows.
        return getMessageTextWithoutSpecialChars(mCaption);
    }
}
