/*
 * Models a chat message for the UI by adding a display type and a delivery state to the base
 * message, and maps server content types and file extensions onto display types. Incoming copies
 * are merged in place through update, which reports the changed fields in a Bundle.
 * MessageState.validChange judges state moves by ordinal, so both enums' declaration order
 * matters, and their ordinals are also written into cursor rows and bundle extras. The two text
 * getters choose display and accessibility text per type, reading form invitations as JSON.
 */
package com.evdedex.messaging.model;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.evdedex.api.request.message.FilePublishMessage;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.Event;
import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.model.Message;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.messaging.background.filesharing.FileExtensionTypes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Message Class to display messages on UI.
 */

public class MessagingChatMessage extends Message {

    // Extras Constants
    public static final String EXTRA_MESSAGE_STATE = "EXTRA_MESSAGE_STATE";
    /**
     * Written with putLong, so readers must use getLong.
     */
    public static final String EXTRA_SERVER_SEQUENCE = "EXTRA_SERVER_SEQUENCE";
    public static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";

    public final static String TAG = "MessagingChatMessage";

    /**
     * Its ordinal is what cursor rows carry in the type column, as the brand loader's synthetic
     * rows show.
     */
    private MessageType mMessageType;
    /**
     * Moved by update, which copies it without going through validChange.
     */
    private MessageState mMessageState;

    public MessagingChatMessage(String originatorId, String message, long timeStamp, String convId, String eventId, MessageType messageType,
            MessageState messageState, EncryptionVersion encryptVer) {
        super(originatorId, message, timeStamp, convId, eventId, encryptVer);

        mMessageType = messageType;
        mMessageState = messageState;
    }

    public MessagingChatMessage(String originatorId, String message, long timeStamp, String convId, String eventId, MessageType messageType,
            MessageState messageState, int serverSequence, String contentType, EncryptionVersion encryptVer) {

        // Chains to the base constructor first, then sets content type and server sequence on the
        // base message.
        this(originatorId, message, timeStamp, convId, eventId, messageType, messageState, encryptVer);
        setContentType(contentType);

        setServerSequence(serverSequence);
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public void setMessageType(MessageType messageType) {
        mMessageType = messageType;
    }

    public MessageState getMessageState() {
        return mMessageState;
    }

    public void setMessageState(MessageState messageState) {
        mMessageState = messageState;
    }

    /**
     * True only for a SYSTEM_RESOLVED message whose originator differs from myUserId;
     * TextUtils.equals treats two nulls as equal, so a null originator with a null user ID gives
     * false.
     */
    public boolean isSystemMessageFromAgent(String myUserId) {
        return getMessageType() == MessageType.SYSTEM_RESOLVED && !TextUtils.equals(getOriginatorId(), myUserId);

    }

    /**
     * Updates this message from the given one.
     *
     * @param newChatMessage the message holding the new values
     * @return extras with the values that changed
     */
    public Bundle update(MessagingChatMessage newChatMessage) {
        // update state
        Bundle bundle = new Bundle();

        // State, server sequence and conversation ID are each copied and reported only when they
        // differ, so an empty Bundle means none of the three changed; e.g. SENT to READ puts
        // EXTRA_MESSAGE_STATE = 3.
        if (mMessageState != newChatMessage.getMessageState()) {
            mMessageState = newChatMessage.getMessageState();
            bundle.putInt(EXTRA_MESSAGE_STATE, mMessageState.ordinal());
        }

        if (getServerSequence() != newChatMessage.getServerSequence()) {
            setServerSequence(newChatMessage.getServerSequence());
            bundle.putLong(EXTRA_SERVER_SEQUENCE, getServerSequence());
        }

        if (!TextUtils.equals(getConversationId(), newChatMessage.getConversationId())) {
            setConversationId(newChatMessage.getConversationId());
            bundle.putString(EXTRA_CONVERSATION_ID, getConversationId());
        }

        // Copied when it differs, but never reported in the bundle.
        if (!TextUtils.equals(getEventId(), newChatMessage.getEventId())) {
            setEventId(newChatMessage.getEventId());
            // No extra set for this one
        }

        // Local ID, type and content type are overwritten on every call, changed or not, and none
        // is reported.
        setMessageId(newChatMessage.getLocalId());
        setMessageType(newChatMessage.getMessageType());
        setContentType(newChatMessage.getContentType());

        return bundle;
    }

    @Override
    public String toString() {
        return "[" + super.toString() + "\nMessageType " + mMessageType + "\nMessageState " + mMessageState + "]";
    }

    /**
     * States of a message.
     *
     * Valid Message State changes:
     *
     PENDING -> *
     ERROR -> *
     QUEUED -> * except PENDING
     otherwise only to a later state, never back to QUEUED
     *
     */
    public enum MessageState {
        PENDING,
        SENT,
        RECEIVED,
        READ,
        ERROR,
        // SDK States
        QUEUED,
        VIEWED,
        SUBMITTED,
        EXPIRED,
        // Stored while offline, sent when connected again
        OFFLINE;

        /**
         * Any move out of PENDING or ERROR passes, out of QUEUED anything but PENDING passes, and
         * otherwise the new state needs a higher ordinal and must not be QUEUED. E.g. SENT(1) to
         * READ(3) passes, READ to SENT fails, SENT to QUEUED(5) fails, and OFFLINE, the last
         * ordinal, can move nowhere. A move to the same state passes only for PENDING, ERROR and
         * QUEUED, and reordering constants changes all these results.
         */
        public static boolean validChange(MessageState oldVal, MessageState newVal) {

            return ((oldVal == PENDING) ||
                    (oldVal == ERROR) ||
                    (oldVal == QUEUED && newVal != PENDING) ||

                    (newVal.ordinal() > oldVal.ordinal() && newVal != QUEUED)
            );

        }

        /**
         * True only for RECEIVED; READ and every later state give false.
         */
        public boolean isReceivedMessageNotRead() {
            return this == RECEIVED;
        }
    }

    /**
     * Enum of type {@link MessageType}. describing the types of view and logic
     * in the message display.
     */
    public enum MessageType {

        /**
         * Ordinals are written into cursor rows, as the brand loader does for LOADING and BRAND,
         * so reordering constants changes the numbers written.
         */
        SYSTEM_RESOLVED,
        AGENT,
        CONSUMER,
        CONSUMER_MASKED,
        LOADING,
        BRAND,
        CONSUMER_IMAGE,
        CONSUMER_IMAGE_MASKED,
        CONSUMER_URL,
        CONSUMER_URL_MASKED,
        AGENT_URL,
        SYSTEM_MASKED,
        UNREAD_INDICATOR,
        CONSUMER_FORM,
        AGENT_FORM,
        AGENT_STRUCTURED_CONTENT,
        CONTROLLER_SYSTEM,
        AGENT_IS_TYPING_INDICATOR,
        AGENT_QUICK_REPLIES,
        CONSUMER_VOICE;


        /**
         * Get MessageType for consumer messages
         *
         * @param messageContentType - hosted_file, forms_secure_submission ..
         * @return the message type
         */
        public static MessageType getMessageTypeForConsumer(Event event, ContentType messageContentType) {
            // Only hosted_file and forms_secure_submission are mapped; any other content type, and
            // a file whose extension matches neither list, ends at CONSUMER.
            switch (messageContentType) {
                case hosted_file:
                    // Return the fitting type for the file (image, audio)
                    MessageType messageType = getFileMessageType(event);
                    if (messageType != null) {
                        return messageType;
                    } else {
                        LPMobileLog.e(TAG, "getMessageTypeForConsumer: file extension not recognized. Return CONSUMER type");
                    }
                    break;

                case forms_secure_submission:
                    return CONSUMER_FORM;
            }

            // Default return in case of error is CONSUMER
            return CONSUMER;
        }

        /**
         * Returns MessageType of consumer file, or null if not recognized
         */
        @Nullable
        private static MessageType getFileMessageType(Event event) {

            // Stays null when the event message is not a FilePublishMessage or its extension is in
            // neither list.
            MessageType fileMessageType = null;
            // Validate event message is of file type
            if (event.message instanceof FilePublishMessage) {

                FilePublishMessage filePublishMessage = (FilePublishMessage) event.message;
                String relativePath = filePublishMessage.getRelativePath();

                // Get extension with or without dot
                String fileExtension = "";
                // The text after the last dot, lower-cased, is the extension: images/Photo.JPG
                // gives jpg, while a path with no dot or with a trailing dot gives an empty
                // string.
                int lastIndexOfDot = relativePath.lastIndexOf('.');
                if (lastIndexOfDot >= 0) {
                    fileExtension = relativePath.substring(lastIndexOfDot + 1).toLowerCase();
                }


                // Image extensions are checked before voice ones, so an extension in both lists
                // gives CONSUMER_IMAGE.
                LPMobileLog.d(TAG, "getMessageTypeForConsumer: file extension: "+ fileExtension);
                // Check if extension is image
                if (FileExtensionTypes.getImageExtensions().contains(fileExtension)) {
                    fileMessageType = CONSUMER_IMAGE;
                } else if (FileExtensionTypes.getVoiceExtensions().contains(fileExtension)) {
                    fileMessageType = CONSUMER_VOICE;
                }
            }

            return fileMessageType;
        }

        public static boolean isAgent(MessageType messageType) {
            return (messageType == AGENT || messageType == AGENT_URL ||
                    messageType == AGENT_FORM ||
                    messageType == AGENT_STRUCTURED_CONTENT ||
                    messageType == AGENT_IS_TYPING_INDICATOR);
        }


        /**
         * Covers the plain, URL and form consumer types plus every file and masked type, through
         * the two helpers below.
         */
        public static boolean isConsumer(MessageType messageType) {
            return messageType == CONSUMER || messageType == CONSUMER_URL || messageType == CONSUMER_FORM ||
                    isConsumerFile(messageType) || isConsumerMaskedMessage(messageType);
        }

        /**
         * Images, masked images and voice messages are the consumer's file messages.
         */
        public static boolean isConsumerFile(MessageType messageType) {
            return messageType == CONSUMER_IMAGE || messageType == CONSUMER_IMAGE_MASKED || messageType == CONSUMER_VOICE;
        }

        public static boolean isConsumerMaskedMessage(MessageType messageType) {
            return messageType == CONSUMER_MASKED ||
                    messageType == CONSUMER_IMAGE_MASKED ||
                    messageType == CONSUMER_URL_MASKED;
        }

        /**
         * BRAND counts as system here, which takes in the welcome row the brand loader builds.
         */
        public static boolean isSystem(MessageType messageType) {
            return (messageType == SYSTEM_RESOLVED || messageType == SYSTEM_MASKED ||
                    messageType == BRAND || messageType == CONTROLLER_SYSTEM);
        }

        public static boolean isImage(MessageType messageType) {
            return (messageType == CONSUMER_IMAGE ||
                    messageType == CONSUMER_IMAGE_MASKED);
        }

        /**
         * Get MessageType for agent messages
         *
         * @param messageContentType - hosted_file, forms_secure_invitation ..
         * @return MessageType
         */
        public static MessageType getMessageTypeForAgent(ContentType messageContentType) {
            // Only forms_secure_invitation maps to AGENT_FORM; every other content type,
            // hosted_file included, gives AGENT.
            switch (messageContentType) {
                case forms_secure_invitation:
                    return AGENT_FORM;
            }

            return AGENT;
        }
    }

    /**
     * Returns the content of the message for UI accessibility.
     * If front end should display nothing we should return an empty string
     * @return Message to be displayed to accessibility
     */
    public String getAccessibilityMessage() {
        String accessibilityMessage;
        try {
            accessibilityMessage = "";
            // The listed types and any unlisted one, such as CONSUMER_FORM, share the default
            // branch and return the raw text.
            switch (mMessageType) {
                case AGENT:
                case CONSUMER:
                case CONSUMER_IMAGE:
                case CONSUMER_VOICE:
                case CONSUMER_URL:
                case AGENT_URL:
                case BRAND:
                case UNREAD_INDICATOR:
                case CONSUMER_IMAGE_MASKED:
                case CONSUMER_MASKED:
                case CONSUMER_URL_MASKED:
                case SYSTEM_RESOLVED:
                case SYSTEM_MASKED:
                case LOADING:
                case AGENT_IS_TYPING_INDICATOR:
                case AGENT_QUICK_REPLIES:
                case CONTROLLER_SYSTEM:
                default:
                    accessibilityMessage = getMessage();
                    break;
                // Form invitations hold JSON and only its title is read, e.g. {"title":"Survey"}
                // gives Survey.
                case AGENT_FORM:
                    JSONObject jsonObject = new JSONObject(getMessage());
                    accessibilityMessage = jsonObject.getString("title");
                    break;
                // Structured content yields empty text, which tells the front end to announce
                // nothing.
                case AGENT_STRUCTURED_CONTENT:
                    accessibilityMessage = "";
                    break;
            }

        } catch (JSONException e) {
            // Malformed JSON or a missing title falls back to the raw message text.
            e.printStackTrace();
            accessibilityMessage = getMessage();
        }
        return accessibilityMessage;
    }

    /**
     * Returns the formal message displayed to a customer
     *
     * @return the message
     */
    public String getFormalMessage() {
        String messageToDisplay;
        try {
            switch (mMessageType) {
                case AGENT:
                case CONSUMER:
                case CONSUMER_IMAGE:
                case CONSUMER_VOICE:
                case CONSUMER_URL:
                case AGENT_URL:
                case BRAND:
                case UNREAD_INDICATOR:
                case CONSUMER_IMAGE_MASKED:
                case CONSUMER_MASKED:
                case CONSUMER_URL_MASKED:
                case SYSTEM_RESOLVED:
                case SYSTEM_MASKED:
                case LOADING:
                case AGENT_IS_TYPING_INDICATOR:
                case AGENT_QUICK_REPLIES:
                case CONTROLLER_SYSTEM:
                    messageToDisplay = getMessage();
                    break;
                case AGENT_FORM:
                    JSONObject jsonObject = new JSONObject(getMessage());
                    messageToDisplay = jsonObject.getString("title");
                    break;
                case AGENT_STRUCTURED_CONTENT:
                    // Structured content shows a localized new-message string instead of its body,
                    // which needs Infra.instance to hold an application context.
                    messageToDisplay = Infra.instance.getApplicationContext().getString(R.string.lp_new_message);
                    break;
                // CONSUMER_FORM and any other unlisted type end here with the raw text.
                default:
                    messageToDisplay = getMessage();
                    break;
            }

        } catch (JSONException e) {
            // As in getAccessibilityMessage, a bad form payload falls back to the raw text.
            e.printStackTrace();
            messageToDisplay = getMessage();
        }
        return messageToDisplay;
    }


}
