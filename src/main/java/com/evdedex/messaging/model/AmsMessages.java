/*
 * Stores chat messages in the "messages" table and tells the UI of changes through local
 * broadcasts whose extras use the KEY_ constants. Reads and multi-row writes return
 * DataBaseCommand objects that do nothing until the caller executes them, while single updates are
 * queued on DataBaseExecutor. An outgoing message is first inserted by addMessage under its event
 * id, then marked SENT by updateOnMessageAck, and addMultipleMessages later merges the server's
 * copy into that same row by event id. Type, state and encryption version are stored as enum
 * ordinals, so reordering those enums changes what stored rows mean.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.api.response.model.Event;
import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository over the "messages" table. Types and states are stored by ordinal.
 */
public class AmsMessages extends BaseDBRepository {

    private static final String TAG = AmsMessages.class.getSimpleName();

    public static final String BROADCAST_UPDATE_MESSAGES = "BROADCAST_UPDATE_MESSAGES";
    public static final String BROADCAST_MESSAGE_FILE_CHANGED = "BROADCAST_MESSAGE_FILE_CHANGED";
    public static final String KEY_TARGET_ID = "KEY_TARGET_ID";
    public static final String KEY_CONVERSATION_ID = "KEY_CONVERSATION_ID";
    public static final String KEY_MESSAGE_ROW_ID = "KEY_MESSAGE_ROW_ID";
    public static final String BROADCAST_EX_CONVERSATION_HANDLED = "BROADCAST_EX_CONVERSATION_HANDLED";
    public static final String KEY_ALL_HANDLED = "KEY_ALL_HANDLED";

    public AmsMessages() {
        super("messages");
    }

    /**
     * Reads the row the cursor is on; the caller positions it. Each column is found by name and
     * throws if the query left it out, and an ordinal outside its enum makes values() throw.
     */
    public static MessagingChatMessage getSingleMessageFromCursor(Cursor cursor) {
        MessagingChatMessage message = new MessagingChatMessage(
                cursor.getString(cursor.getColumnIndexOrThrow("originatorId")),
                cursor.getString(cursor.getColumnIndexOrThrow("text")),
                cursor.getLong(cursor.getColumnIndexOrThrow("timeStamp")),
                cursor.getString(cursor.getColumnIndexOrThrow("convID")),
                cursor.getString(cursor.getColumnIndexOrThrow("eventId")),
                MessagingChatMessage.MessageType.values()[cursor.getInt(cursor.getColumnIndexOrThrow("type"))],
                MessagingChatMessage.MessageState.values()[cursor.getInt(cursor.getColumnIndexOrThrow("status"))],
                cursor.getInt(cursor.getColumnIndexOrThrow("serverSequence")),
                cursor.getString(cursor.getColumnIndexOrThrow("contentType")),
                EncryptionVersion.values()[cursor.getInt(cursor.getColumnIndexOrThrow("message_encryptVer"))]);
        message.setDialogId(cursor.getString(cursor.getColumnIndexOrThrow("dialogId")));
        message.setMessageId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        return message;
    }

    /**
     * Stores the content events of a conversation's message list: a message already stored under
     * its event id (one this consumer sent) gets its sequence and state, any other is added. An
     * accept-status event moves the state of the messages whose sequences it names, where that
     * change is allowed. Times are moved to the local clock by the brand's clock difference.
     */
    public DataBaseCommand<Void> addMultipleMessages(final ArrayList<ContentEventNotification> messages, final String originatorId,
                                                     final String brandId, final String targetId, final String conversationId,
                                                     final long brandOffset, final boolean firstNotification, final boolean shouldSendIntent) {
        // Events are applied in list order, so an accept-status event reaches only rows already
        // stored when it is applied.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                // Sentinels: the first content event sets both bounds, and with no content event
                // they stay crossed, first above last.
                long firstTimestamp = Long.MAX_VALUE;
                long lastTimestamp = Long.MIN_VALUE;
                for (ContentEventNotification notification : messages) {
                    Event event = notification.event;
                    // Events with no type are skipped and do not count toward the time range.
                    if (event == null || event.type == null) {
                        continue;
                    }
                    // For example, a server time of 10000 with an offset of -200 is stored as
                    // 9800.
                    long timeStamp = notification.serverTimestamp + brandOffset;
                    switch (event.type) {
                        case ContentEvent:
                            // Only content events widen the time range; accept-status events only
                            // change the states of stored rows.
                            saveContentEvent(notification, originatorId, conversationId, timeStamp);
                            firstTimestamp = Math.min(firstTimestamp, timeStamp);
                            lastTimestamp = Math.max(lastTimestamp, timeStamp);
                            break;
                        case AcceptStatusEvent:
                            // An unknown or missing status gives null, and the event is skipped.
                            MessagingChatMessage.MessageState state = stateOf(event.status);
                            if (state != null && event.sequenceList != null) {
                                for (int sequence : event.sequenceList) {
                                    // Each named sequence is looked up separately in this
                                    // conversation; a sequence with no stored row changes nothing.
                                    updateState(conversationId, sequence, state);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                LPMobileLog.d(TAG, "Stored " + messages.size() + " events of conversation " + conversationId + " (first notification: " + firstNotification + ")");
                // Content events at 5 and 9 broadcast the range 5 to 9; a list of only
                // accept-status events leaves the sentinels crossed and sends nothing.
                if (shouldSendIntent && firstTimestamp <= lastTimestamp) {
                    Bundle data = new Bundle();
                    data.putString(KEY_TARGET_ID, targetId);
                    data.putString(KEY_CONVERSATION_ID, conversationId);
                    data.putLong("firstTimestamp", firstTimestamp);
                    data.putLong("lastTimestamp", lastTimestamp);
                    LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_MESSAGES, data);
                }
                return null;
            }
        });
    }

    private void saveContentEvent(ContentEventNotification notification, String originatorId, String conversationId, long timeStamp) {
        Event event = notification.event;
        // TextUtils.equals treats two nulls as equal, so an event with no originator counts as the
        // consumer's when originatorId is also null.
        boolean fromConsumer = TextUtils.equals(originatorId, notification.originatorId);
        MessagingChatMessage.MessageType type = fromConsumer
                ? MessagingChatMessage.MessageType.getMessageTypeForConsumer(event, event.contentType)
                : MessagingChatMessage.MessageType.getMessageTypeForAgent(event.contentType);

        ContentValues values = new ContentValues();
        values.put("serverSequence", notification.sequence);
        values.put("convID", conversationId);
        values.put("dialogId", notification.dialogId);
        values.put("type", type.ordinal());
        // These values serve both paths below: on update they overwrite the sequence,
        // conversation, dialog, type and state of the stored row.
        values.put("status", (fromConsumer ? MessagingChatMessage.MessageState.SENT : MessagingChatMessage.MessageState.RECEIVED).ordinal());

        // An event with no id is never matched and is always inserted as a new row.
        int updated = TextUtils.isEmpty(notification.eventId) ? 0
                : getDB().update(values, "eventId=?", new String[]{notification.eventId});
        if (updated == 0) {
            // The columns below are written only for new rows, so an updated row keeps its text,
            // time and encryption version.
            values.put("eventId", notification.eventId);
            values.put("originatorId", notification.originatorId);
            // A content event without a message body is stored with empty text.
            values.put("text", event.message == null ? "" : event.message.getMessageText());
            values.put("contentType", event.contentType == null ? null : event.contentType.name());
            values.put("timeStamp", timeStamp);
            values.put("message_encryptVer", EncryptionVersion.NONE.ordinal());
            getDB().insert(values);
        }
    }

    private void updateState(String conversationId, int sequence, MessagingChatMessage.MessageState newState) {
        // Several rows can share a conversation and sequence; each one is checked.
        Cursor cursor = getDB().query(new String[]{"_id", "status"}, "convID=? and serverSequence=?",
                new String[]{conversationId, String.valueOf(sequence)}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Column 1 is status and column 0 is _id, following the order of the projection
                // above.
                MessagingChatMessage.MessageState oldState = MessagingChatMessage.MessageState.values()[cursor.getInt(1)];
                // validChange decides which moves are allowed, so an event cannot move a message
                // into a state that rule forbids.
                if (oldState != newState && MessagingChatMessage.MessageState.validChange(oldState, newState)) {
                    ContentValues values = new ContentValues();
                    values.put("status", newState.ordinal());
                    getDB().update(values, "_id=?", new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
        } finally {
            // Closed in finally, even when an update throws.
            cursor.close();
        }
    }

    /**
     * The message state an accept-status event names ("READ", ...), or null for an
     * unknown one.
     */
    private static MessagingChatMessage.MessageState stateOf(String status) {
        // An exact, case-sensitive match on the enum name; a null status matches none.
        for (MessagingChatMessage.MessageState state : MessagingChatMessage.MessageState.values()) {
            if (state.name().equals(status)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Tells the UI that the brand's conversation changes were handled and their messages stored;
     * allHandled is false while some conversation is still pending.
     */
    public void updateHandledExConversation(String brandId, boolean allHandled) {
        Bundle data = new Bundle();
        // Here the target key carries the brand id.
        data.putString(KEY_TARGET_ID, brandId);
        data.putBoolean(KEY_ALL_HANDLED, allHandled);
        LocalBroadcast.sendBroadcast(BROADCAST_EX_CONVERSATION_HANDLED, data);
    }

    /**
     * Tells the UI that the file of the message in that row changed (its local copy was removed).
     */
    public void updateMessageFileChanged(String targetId, long messageRowId) {
        Bundle data = new Bundle();
        data.putString(KEY_TARGET_ID, targetId);
        data.putLong(KEY_MESSAGE_ROW_ID, messageRowId);
        LocalBroadcast.sendBroadcast(BROADCAST_MESSAGE_FILE_CHANGED, data);
    }

    /**
     * The send requests not yet acknowledged, by request id: the event id of each message.
     */
    public final Map<Integer, String> mMessageTimeoutQueue = new ConcurrentHashMap<>();

    /**
     * Stores a message of this consumer before it is sent; the acknowledgement finds it by event id.
     */
    public DataBaseCommand<Long> addMessage(final MessagingChatMessage message) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Long>() {
            @Override
            public Long query() {
                ContentValues values = new ContentValues();
                // Every column that addMultipleMessages and getSingleMessageFromCursor use is
                // written, so the row can be matched by event id and read back.
                values.put("serverSequence", message.getServerSequence());
                values.put("convID", message.getConversationId());
                values.put("dialogId", message.getDialogId());
                values.put("text", message.getMessage());
                values.put("contentType", message.getContentType());
                values.put("type", message.getMessageType().ordinal());
                values.put("status", message.getMessageState().ordinal());
                values.put("eventId", message.getEventId());
                values.put("originatorId", message.getOriginatorId());
                values.put("timeStamp", message.getTimeStamp());
                values.put("message_encryptVer", message.getEncryptVersion().ordinal());
                return getDB().insert(values);
            }
        });
    }

    /**
     * The server acknowledged the message: it is SENT, in that conversation, with that sequence.
     */
    public void updateOnMessageAck(final String targetId, final String conversationId, final String eventId, final int serverSequence) {
        // Runs later on the database thread; the broadcast goes out even when no row matched, and
        // without the time range that addMultipleMessages adds.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("serverSequence", serverSequence);
                values.put("convID", conversationId);
                values.put("dialogId", conversationId);
                values.put("status", MessagingChatMessage.MessageState.SENT.ordinal());
                // Only a row still PENDING, ERROR or OFFLINE moves to SENT; a repeated ack for a
                // row in any other state changes nothing.
                int updated = getDB().update(values, "eventId=? and status in (?, ?, ?)", new String[]{eventId,
                        String.valueOf(MessagingChatMessage.MessageState.PENDING.ordinal()),
                        String.valueOf(MessagingChatMessage.MessageState.ERROR.ordinal()),
                        String.valueOf(MessagingChatMessage.MessageState.OFFLINE.ordinal())});
                LPMobileLog.d(TAG, "Message " + eventId + " acknowledged with sequence " + serverSequence + ", rows: " + updated);
                Bundle data = new Bundle();
                data.putString(KEY_TARGET_ID, targetId);
                data.putString(KEY_CONVERSATION_ID, conversationId);
                LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_MESSAGES, data);
            }
        });
    }

    /**
     * Unlike updateState, there is no validChange check: the row takes whatever state is given, on
     * the database thread.
     */
    public void updateMessageState(final String eventId, final MessagingChatMessage.MessageState state) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("status", state.ordinal());
                getDB().update(values, "eventId=?", new String[]{eventId});
            }
        });
    }

    /**
     * The stored message with that event id, or null.
     */
    public DataBaseCommand<MessagingChatMessage> getMessageByEventId(final String eventId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<MessagingChatMessage>() {
            @Override
            public MessagingChatMessage query() {
                // A null projection returns every column, which getSingleMessageFromCursor needs;
                // when several rows share the event id, the first one returned is used.
                Cursor cursor = getDB().query(null, "eventId=?", new String[]{eventId}, null, null, null);
                try {
                    return cursor.moveToFirst() ? getSingleMessageFromCursor(cursor) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }
}
