package com.evdedex.infra.model;

import com.evdedex.infra.utils.EncryptionVersion;

/**
 * A message of a conversation as the SDK stores it: its text, who sent it and when, the
 * conversation, dialog and event it belongs to, its server sequence and its local row id.
 */
public class Message {

    private String mOriginatorId;
    private String mMessage;
    private long mTimeStamp;
    private String mConversationId;
    private String mDialogId;
    private String mEventId;
    /**
     * Fixed at construction; it has no setter.
     */
    private EncryptionVersion mEncryptVersion;
    private String mContentType;
    /**
     * -1 means no server sequence has been set.
     */
    private int mServerSequence = -1;
    private long mLocalId = -1;

    /**
     * Dialog id, content type, server sequence and local id are not taken here. Their setters fill
     * them in later, and until then they stay null or -1.
     */
    public Message(String originatorId, String message, long timeStamp, String convId, String eventId, EncryptionVersion encryptVer) {
        mOriginatorId = originatorId;
        mMessage = message;
        mTimeStamp = timeStamp;
        mConversationId = convId;
        mEventId = eventId;
        mEncryptVersion = encryptVer;
    }

    public String getOriginatorId() {
        return mOriginatorId;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public void setDialogId(String dialogId) {
        mDialogId = dialogId;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        mEventId = eventId;
    }

    public EncryptionVersion getEncryptVersion() {
        return mEncryptVersion;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public int getServerSequence() {
        return mServerSequence;
    }

    public void setServerSequence(int serverSequence) {
        mServerSequence = serverSequence;
    }

    /**
     * The message's row id in the messages table, -1 until it is stored.
     */
    public long getLocalId() {
        return mLocalId;
    }

    /**
     * Sets the row id that getLocalId returns. Until this is called it stays -1.
     */
    public void setMessageId(long localId) {
        mLocalId = localId;
    }
}
