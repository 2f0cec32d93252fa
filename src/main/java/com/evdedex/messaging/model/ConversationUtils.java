package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.api.response.model.UserProfile;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.database.DatabaseTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.model.PushMessage;
import com.evdedex.infra.preferences.PushMessagePreferences;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.wm.WelcomeMessageManager;

/**
 * Conversation work shared by the socket handlers and requests: TTR, participants, and the
 * "resolved" message of a closed conversation.
 */
public class ConversationUtils {

    private static final String TAG = "ConversationUtils";

    public static final String BROADCAST_AGENT_CHANGED = "BROADCAST_AGENT_CHANGED";
    public static final String KEY_AGENT_ID = "KEY_AGENT_ID";
    public static final String KEY_USER_TYPE = "KEY_USER_TYPE";

    protected final Messaging mController;
    private final DatabaseTable mMessages = new DatabaseTable("messages");
    private final DatabaseTable mUsers = new DatabaseTable("users");

    public ConversationUtils(Messaging controller) {
        mController = controller;
    }

    /**
     * The time the agent is expected to answer by (local clock, ms), from the conversation's TTR
     * values and the brand's clock difference; -1 when the brand has no current conversation or
     * no TTR is known.
     */
    public long calculateEffectiveTTR(String brandId, TTRType ttrType, long ttrValue, long manualTTR, long delayTillWhen) {
        return mController.amsConversations.calculateEffectiveTTR(brandId, ttrType, ttrValue, manualTTR, delayTillWhen,
                mController.mConnectionController.getClockDiff(brandId));
    }

    /**
     * Stores the conversation's TTR type and hands the effective TTR to the conversation's
     * TTRManager, which shows it to the consumer.
     */
    public void updateTTR(TTRType ttrType, long effectiveTTR, long delayTillWhen, String targetId) {
        mController.amsConversations.updateTTRType(targetId, ttrType, effectiveTTR, delayTillWhen,
                mController.mConnectionController.getClockDiff(targetId));
    }

    public static void showTTR(Messaging controller, String targetId) {
        controller.amsConversations.showTTR(targetId);
    }

    /**
     * Keeps each participant known as a user of the brand's conversations, and, for an assigned
     * agent change ({@code agentChanged}), tells the UI who the conversation's agent now is (a null
     * id: nobody).
     */
    public void updateParticipants(final String targetId, final String brandId, final String[] participantIds,
                                   final UserProfile.UserType userType, final String conversationId,
                                   final boolean updateUI, final boolean agentChanged) {
        // A null array does nothing. Empty ids are not added as users but are still broadcast when
        // agentChanged and updateUI are both set.
        if (participantIds == null) {
            return;
        }
        // Runs on the database executor, so the caller returns before users are added or
        // broadcasts sent.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (String participantId : participantIds) {
                    if (!TextUtils.isEmpty(participantId)) {
                        addUser(participantId);
                    }
                    // One broadcast is sent per id, so several ids give several agent-changed
                    // broadcasts.
                    if (agentChanged && updateUI) {
                        LPMobileLog.d(TAG, "Agent of conversation " + conversationId + " is now " + participantId);
                        Bundle data = new Bundle();
                        data.putString(AmsConversations.KEY_CONVERSATION_TARGET_ID, targetId);
                        data.putString(AmsConversations.KEY_CONVERSATION_ID, conversationId);
                        data.putString(KEY_AGENT_ID, participantId);
                        // userType must not be null whenever a broadcast is sent, since name() is
                        // called on it.
                        data.putString(KEY_USER_TYPE, userType.name());
                        LocalBroadcast.sendBroadcast(BROADCAST_AGENT_CHANGED, data);
                    }
                }
            }
        });
    }

    /**
     * Adds the "conversation resolved" system message at the close time, once per conversation;
     * its originator is whoever closed it (the consumer, or the agent).
     */
    public void addResolvedMessage(final String targetId, final String conversationId, final String assignedAgentId,
                                   final CloseReason closeReason, final long endTs, final boolean updateUI, final Runnable onAdded) {
        // Originator and timestamp are both computed on the calling thread, so the clock
        // difference at call time is used. For example, endTs 1000 with clock difference 250
        // stores 1250.
        final String originatorId = closeReason == CloseReason.CONSUMER ? mController.getOriginatorId(targetId) : assignedAgentId;
        final long timeStamp = endTs + mController.mConnectionController.getClockDiff(targetId);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // An existing SYSTEM_RESOLVED row for the conversation ends the task. Nothing is
                // inserted or broadcast, and onAdded is not run.
                Cursor cursor = mMessages.query(new String[]{"_id"}, "convID=? and type=?",
                        new String[]{conversationId, String.valueOf(MessagingChatMessage.MessageType.SYSTEM_RESOLVED.ordinal())},
                        null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        return;
                    }
                } finally {
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("convID", conversationId);
                values.put("dialogId", conversationId);
                // Type and status are stored by ordinal. The query above matches by ordinal too,
                // so reordering either enum changes which rows match.
                values.put("type", MessagingChatMessage.MessageType.SYSTEM_RESOLVED.ordinal());
                values.put("status", MessagingChatMessage.MessageState.RECEIVED.ordinal());
                values.put("originatorId", originatorId);
                values.put("text", mController.getApplicationContext().getString(
                        closeReason == CloseReason.CONSUMER ? R.string.lp_conversation_ended_by_you : R.string.lp_conversation_resolved));
                values.put("timeStamp", timeStamp);
                values.put("message_encryptVer", EncryptionVersion.NONE.ordinal());
                mMessages.insert(values);
                LPMobileLog.d(TAG, "Added resolved message of conversation " + conversationId + ", close reason " + closeReason);
                if (updateUI) {
                    Bundle data = new Bundle();
                    data.putString(AmsMessages.KEY_TARGET_ID, targetId);
                    data.putString(AmsMessages.KEY_CONVERSATION_ID, conversationId);
                    LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data);
                }
                // Runs on the executor thread, after the insert and the broadcast.
                if (onAdded != null) {
                    onAdded.run();
                }
            }
        });
    }

    /**
     * A participant not yet in the users table gets a row (its profile fields stay empty until known).
     * The row has no brand, as the brand's newest row names its consumer.
     */
    private void addUser(String userId) {
        // The lookup is by originatorId only, so an id stored under any brand counts as known.
        Cursor cursor = mUsers.query(new String[]{"_id"}, "originatorId=?", new String[]{userId}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("originatorId", userId);
        // This row has no brandId, so the brandId filter in AmsUsers.getConsumerId never selects
        // it.
        mUsers.insert(values);
    }

    /**
     * Shows the brand's welcome message as the first message of the coming conversation: it is
     * stored as a brand message under the welcome placeholder conversation, replacing an earlier one.
     */
    public void addWelcomeMessageRequest(final String brandId) {
        WelcomeMessageManager manager = mController.welcomeMessageManager;
        // Without a welcome message manager, nothing is shown.
        if (manager == null) {
            return;
        }
        addBrandMessage(brandId, manager.getWelcomeMessage(brandId).getWelcomeMessage(), null);
    }

    /**
     * Shows the proactive (outbound campaign) message of that push as the first message of the
     * coming conversation; the clicked notification counts as shown.
     */
    public void displayOutboundCampaignMessage(final String brandId, final String pushMessageId) {
        PushMessage pushMessage = PushMessagePreferences.INSTANCE.getCachedPushMessage(pushMessageId, brandId);
        if (pushMessage == null) {
            return;
        }
        // The clicked id is cleared only when it is this push, so a different clicked notification
        // stays set.
        if (pushMessageId.equals(PushMessagePreferences.INSTANCE.getClickedNotificationId())) {
            PushMessagePreferences.INSTANCE.setClickedNotificationId(null);
        }
        addBrandMessage(brandId, pushMessage.getMessage(), pushMessageId);
    }

    private void addBrandMessage(final String brandId, final String text, final String eventId) {
        // The time is taken when the task is queued, not when the row is written.
        final long timeStamp = System.currentTimeMillis();
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Removing first keeps at most one brand message per brand in the placeholder
                // conversation. A welcome message and an outbound message replace each other.
                mMessages.removeAll("convID=? and type=? and originatorId=?", new String[]{AmsConversations.KEY_WELCOME_CONVERSATION_ID,
                        String.valueOf(MessagingChatMessage.MessageType.BRAND.ordinal()), brandId});
                ContentValues values = new ContentValues();
                values.put("convID", AmsConversations.KEY_WELCOME_CONVERSATION_ID);
                values.put("dialogId", AmsConversations.KEY_WELCOME_CONVERSATION_ID);
                values.put("type", MessagingChatMessage.MessageType.BRAND.ordinal());
                values.put("status", MessagingChatMessage.MessageState.RECEIVED.ordinal());
                // Null for a welcome message; the push id for an outbound message.
                values.put("eventId", eventId);
                values.put("originatorId", brandId);
                values.put("text", text);
                values.put("timeStamp", timeStamp);
                values.put("message_encryptVer", EncryptionVersion.NONE.ordinal());
                mMessages.insert(values);
                LPMobileLog.d(TAG, "Added the first message of brand " + brandId);
                Bundle data = new Bundle();
                data.putString(AmsMessages.KEY_TARGET_ID, brandId);
                data.putString(AmsMessages.KEY_CONVERSATION_ID, AmsConversations.KEY_WELCOME_CONVERSATION_ID);
                // Always broadcast here, unlike addResolvedMessage, which broadcasts only when
                // updateUI is set.
                LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data);
            }
        });
    }
}
