/*
 * Keeps each target's chat conversations in step between memory and the "conversations" table. A
 * map keyed by target id holds the current conversation, a second map keyed by server id finds the
 * same objects by id, and the lookup helpers copy missing entries from the first map into the
 * second. Most writers change the in-memory Conversation at once, then either queue the matching
 * row change on DataBaseExecutor or return a DataBaseCommand that does nothing until the caller
 * executes it. Message sequences that arrive out of order wait in a set until the numbers before
 * them arrive, and only then are written. State, close, CSAT, new-conversation and unread changes
 * are announced through LocalBroadcast with Bundles built by the static intent helpers.
 */
package com.evdedex.messaging.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;

import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.api.response.types.CSAT;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.Clearable;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.sdkstatemachine.shutdown.ShutDown;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.commands.tasks.FetchConversationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repository over the table named in the constructor. Clearable drops the in-memory state and TTR
 * timers through clear(), and ShutDown only stops the TTR managers through shutDown(); neither
 * touches stored rows.
 */
public class AmsConversations extends BaseDBRepository implements ShutDown, Clearable {

    private static final String TAG = AmsConversations.class.getSimpleName();

    // Update events
    public static final String BROADCAST_UPDATE_CONVERSATION = "BROADCAST_UPDATE_CONVERSATION";
    /**
     * Action names used with LocalBroadcast: the conversation update, CSAT, closed,
     * new-conversation and unread actions are sent by sendUpdateStateIntent,
     * sendUpdateCSATConversationIntent, sendConversationClosedIntent,
     * sendUpdateNewConversationIntent and sendUpdateUnreadMsgIntent.
     */
    public static final String BROADCAST_UPDATE_CSAT_CONVERSATION = "BROADCAST_UPDATE_CSAT_CONVERSATION";
    public static final String BROADCAST_UPDATE_CONVERSATION_CLOSED = "BROADCAST_UPDATE_CONVERSATION_CLOSED";
    public static final String BROADCAST_UPDATE_CONVERSATIONS_LIST = "BROADCAST_UPDATE_CONVERSATIONS_LIST";
    public static final String BROADCAST_UPDATE_NEW_CONVERSATION_MSG = "BROADCAST_UPDATE_NEW_CONVERSATION_MSG";
    public static final String BROADCAST_UPDATE_UNREAD_MSG = "BROADCAST_UPDATE_UNREAD_MSG";

    // TTR
    public static final String BROADCAST_UPDATE_CONVERSATION_TTR = "BROADCAST_UPDATE_CONVERSATION_TTR";
    public static final String BROADCAST_UPDATE_FORM_URL = "BROADCAST_UPDATE_FORM_URL";
    public static final String KEY_CONVERSATION_TTR_TIME = "KEY_CONVERSATION_TTR_TIME";
    public static final String DELAY_TILL_WHEN = "DELAY_TILL_WHEN";
    public static final String DELAY_TILL_WHEN_CHANGED = "DELAY_TILL_WHEN_CHANGED";
    public static final String BROADCAST_UPDATE_CONVERSATION_OFF_HOURS = "BROADCAST_UPDATE_CONVERSATION_OFF_HOURS";

    // Keys
    public static final String KEY_CONVERSATION_ID = "KEY_CONVERSATION_ID";
    /**
     * Bundle keys filled by the intent helpers. KEY_CONVERSATION_STATE carries the
     * ConversationState ordinal, not its name, and KEY_CONVERSATION_SHOWED_CSAT carries the number
     * from getCsatValue, so receivers must map both back.
     */
    public static final String KEY_CONVERSATION_TARGET_ID = "KEY_CONVERSATION_TARGET_ID";
    public static final String KEY_CONVERSATION_STATE = "KEY_CONVERSATION_STATE";
    public static final String KEY_CONVERSATION_SHOWED_CSAT = "KEY_CONVERSATION_SHOWED_CSAT";
    public static final String KEY_CONVERSATION_ASSIGNED_AGENT = "KEY_CONVERSATION_ASSIGNED_AGENT";

    // Welcome
    public static final String KEY_WELCOME_CONVERSATION_ID = "KEY_WELCOME_CONVERSATION_ID";
    /**
     * Gives access to the events proxy for TTR events, the connection controller for the per-brand
     * clock difference, the originator id, the message repository and the conversation view
     * parameters.
     */
    protected final Messaging mController; // To get communication with other components

    /**
     * Holds at most one conversation per target id, the current one; putting a new conversation
     * for the same target replaces the old one here.
     */
    protected Map<String, Conversation> mConversationsByAccountId;
    /**
     * Same objects keyed by server id, which can be a temporary id before the server assigns one.
     * It can miss entries the target map has, which getConversationFromTargetIdMap and
     * getConversationFromServerIdMap put back when they find them.
     */
    protected Map<String, Conversation> mConversationsByServerId;
    /**
     * One set for the whole repository, not one per conversation, filled by
     * updateLastServerSequenceByConvId with numbers that came too early and drained by
     * updateNextWaitingSequences and removeOldWaitingSequences.
     */
    protected HashSet<Integer> acceptedSequenceEvents;  // Sequences that are not expected yet
    /**
     * Request ids of new-conversation requests sent and not yet answered, oldest first.
     */
    protected final Queue<Long> mPendingConversationRequestIds = new ConcurrentLinkedQueue<>();
    /**
     * Preference key under which addConversationToMaps stores, per brand id, the server id of the
     * conversation it last put in the maps.
     */
    private static final String KEY_CONVERSATION_ID_IN_PREFERENCES = "KEY_CONVERSATION_ID_IN_PREFERENCES";


    /**
     * The string passed up is the table name every getDB() call in this class works on. Both maps
     * start empty and are filled only by the load, create and lookup methods, never from the
     * constructor.
     */
    public AmsConversations(Messaging controller) {
        super("conversations");
        mConversationsByAccountId = new HashMap<>();
        mConversationsByServerId = new HashMap<>();
        acceptedSequenceEvents = new HashSet<>();
        mController = controller;
    }

    // ==================================== Query conversations ========================================
    public void enqueuePendingConversationRequestId(long requestId) {
        // ConcurrentLinkedQueue lets any thread append without a lock; ids are added at the tail,
        // so the head stays the oldest request.
        mPendingConversationRequestIds.add(requestId);
    }

    /**
     * True when the brand has a conversation the server knows, not only the temp or offline one.
     */
    public boolean isHistoryExistForConsumer(String brandId) {
        // Asks for at most one row ("1" is the limit) of the brand whose id is neither
        // placeholder, so only existence is checked; the cursor is closed in finally even when
        // moveToFirst throws.
        Cursor cursor = getDB().query(new String[]{"_id"}, "brandId=? and conversationId!=? and conversationId!=?",
                new String[]{brandId, "TEMP_CONVERSATION", "OFFLINE_CONVERSATION"}, null, null, null, "1");
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The id of the brand's latest current conversation, kept across restarts, or null.
     */
    public String getConversationIdInPreferences(String brandId) {
        // Gives null when nothing was ever stored for the brand; the value changes on every
        // addConversationToMaps call, including temp and replaced ids.
        return PreferenceManager.getInstance().getStringValue(KEY_CONVERSATION_ID_IN_PREFERENCES, brandId, null);
    }

    /**
     * Looks the given id up in the target-id map, so a conversation is found only where it was
     * stored under that same key.
     */
    public Conversation getConversation(String brandId) {
        return getConversationFromTargetIdMap(brandId);
    }

    /**
     * Checks memory first: when the target has an in-memory conversation that is not OPEN or
     * PENDING the result is null without reading the table, and the table is read only when memory
     * has nothing for the target. The command runs only when the caller executes it.
     */
    public DataBaseCommand<Conversation> getActiveConversation(final String targetId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                Conversation conversation = mConversationsByAccountId.get(targetId);
                if (conversation != null) {
                    if (conversation.getState() == ConversationState.OPEN ||
                            conversation.getState() == ConversationState.PENDING) {
                        return conversation;
                    } else {
                        return null;
                    }
                } else {
                    // Order and limit are written into the selection text; states are matched by
                    // their ordinal as text, so the stored "state" column must hold ordinals, as
                    // every writer here puts.
                    Cursor cursor = getDB().query(null, "targetId=? and state in (?, ?) order by _id desc limit 1",
                            new String[]{targetId, String.valueOf(ConversationState.OPEN.ordinal()), String.valueOf(ConversationState.PENDING.ordinal())}, null, null, null);
                    return readConversation(cursor);
                }
            }
        });
    }

    /**
     * Reads only the server-id map, without the scan of the target map that
     * getConversationFromServerIdMap does; on a miss it reads the row with both the target and the
     * conversation id, and readConversation keeps the first match.
     */
    public DataBaseCommand<Conversation> getConversationById(final String targetId, final String convId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                Conversation conversation = mConversationsByServerId.get(convId);
                if (conversation != null) {
                    return conversation;
                } else {
                    Cursor cursor = getDB().query(null, "targetId=? and conversationId=? ",
                            new String[]{targetId, convId}, null, null, null);
                    return readConversation(cursor);
                }
            }
        });
    }

    // Access memory only
    private void setConversation(String brandId, Conversation conversation) {
        // Returns early only when there is neither a stored nor a new conversation; otherwise the
        // conversation is put in both maps and a state broadcast is sent, so the value passed must
        // not be null for addConversationToMaps to read its ids.
        if (getConversationFromTargetIdMap(brandId) == null && conversation == null) {
            return;
        }
        addConversationToMaps(brandId, conversation);
        sendUpdateStateIntent(conversation);
    }

    /**
     * Only OPEN counts; PENDING, QUEUED or CLOSE give false, which also lets
     * removeAllConversationsFromMaps drop such a conversation.
     */
    public boolean isConversationActive(String targetId) {
        Conversation conversation = getConversationFromTargetIdMap(targetId);
        return (conversation != null) && (conversation.getState() == ConversationState.OPEN);
    }

    private long getLastServerSequence(String brandId) {
        // Expects a conversation stored under the key; with none, the call on null throws
        // NullPointerException.
        return getConversationFromTargetIdMap(brandId).getLastServerSequence();
    }

    // Loads the latest open or pending conversation of the target from DB into memory
    public void loadConversationForBrand(final String targetId) {
        // Runs on the database executor and uses the same newest OPEN-or-PENDING query as
        // getActiveConversation; when no row matches, memory is left as it was and nothing is
        // broadcast.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = getDB().query(null, "targetId=? and state in (?, ?) order by _id desc limit 1",
                        new String[]{targetId, String.valueOf(ConversationState.OPEN.ordinal()), String.valueOf(ConversationState.PENDING.ordinal())}, null, null, null);
                Conversation conversation = readConversation(cursor);
                if (conversation != null) {
                    LPMobileLog.d(TAG, "Setting current conversation for " + targetId + ". " + "conversation id = " +
                            conversation.getConversationServerId());
                    setConversation(targetId, conversation);
                }
            }
        });
    }

    /**
     * Builds a Conversation from the first row only and closes the cursor in every case, including
     * when it returns, so callers must not read the cursor afterwards. A null or empty cursor
     * gives null.
     */
    private static Conversation readConversation(Cursor cursor) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Conversation conversation = new Conversation(cursor);
                return conversation;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    // Update conversation (not for closing a conversation)
    public void updateCurrentConversation(final ConversationData data) {


        // Needs a current conversation for data.targetId, since its fields are read at once. Each
        // field is compared with the incoming data; only changed ones are set in memory and
        // collected into the ContentValues, so an unchanged update writes nothing and sends no
        // state broadcast.
        final Conversation conversation = getConversationFromTargetIdMap(data.targetId);
        final ContentValues conversationValues = new ContentValues();
        // Update state
        if (conversation.getState() != data.state) {
            conversation.setState(data.state);
            // A null state is stored as -1, the same convention getContentValues uses.
            conversationValues.put("state", data.state == null ? -1 : data.state.ordinal());
        }

        // Update TTR type
        if (conversation.getConversationTTRType() != data.conversationTTRType) {
            conversation.setConversationTTRType(data.conversationTTRType);
            // Runs only when the type changed and reads the type's value, so a changed type must
            // not be null; only URGENT and NORMAL raise an event, any other type is just stored.
            switch (data.conversationTTRType) {
                case URGENT:
                    mController.mEventsProxy.onConversationMarkedAsUrgent();
                    break;
                case NORMAL:
                    mController.mEventsProxy.onConversationMarkedAsNormal();
                    break;
            }

            conversationValues.put("ttr_type", data.conversationTTRType.ordinal());
        }

        if (conversation.getRequestId() != data.requestId) {
            conversation.setRequestId(data.requestId);
            conversationValues.put("request_id", data.requestId);
        }

        // Update server ID
        final String storedServerId = conversation.getConversationServerId();
        // TextUtils.equals treats two nulls as equal, so a null id replaced by null counts as
        // unchanged.
        if (!TextUtils.equals(storedServerId, data.conversationId)) {
            conversation.setServerId(data.conversationId);
            conversationValues.put("conversationId", data.conversationId);
        }

        // Update Assigned agent
        if (!TextUtils.equals(conversation.getAssignedAgentServerId(), data.assignedAgentServerId)) {
            conversation.setAssignedAgentServerId(data.assignedAgentServerId);
            conversationValues.put("assignedAgentId", data.assignedAgentServerId);
        }

        // Update unread count
        if (conversation.getUnreadMessages() != data.unreadMessages) {
            conversation.setUnreadMessages(data.unreadMessages);
            conversationValues.put("unread_msg", data.unreadMessages);
            // Sent right away from the calling thread, before the row is written, unlike the state
            // broadcast which waits for the write.
            sendUpdateUnreadMsgIntent(conversation);
        }

        // Update conversation start ts
        if (conversation.getStartTs() != data.startTs) {
            conversation.setStartTs(data.startTs);
            conversationValues.put("start_time", data.startTs);
        }

        // Memory is already changed; the write and the state broadcast happen later on the
        // executor, after the row holds the new values.
        if (conversationValues.size() > 0) {
            DataBaseExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The row is matched by the server id stored before this update, so a new
                    // server id is saved into it.
                    getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(storedServerId)});
                    sendUpdateStateIntent(conversation);
                }
            });
        }
    }

    // Replace Server id of a temp conversation
    public DataBaseCommand<Conversation> updateCurrentConversationServerID(final String tempConversationId, final ConversationData data) {

        // Finds the object under the temporary id, falling back to a scan of the target map, and
        // needs it to exist. It is removed under the old id, renamed and filled from data, and put
        // back under the new id, which also rewrites the brand's stored preference id. Start time
        // and unread count are left as they were.
        final Conversation conversation = getConversationFromServerIdMap(tempConversationId);
        // Must run before setServerId: removeConversationFromMaps compares the target entry's
        // current server id with the temporary id, so after renaming it would no longer match.
        removeConversationFromMaps(data.targetId, tempConversationId);
        conversation.setState(data.state);
        conversation.setConversationTTRType(data.conversationTTRType);
        conversation.setRequestId(data.requestId);
        conversation.setServerId(data.conversationId);
        conversation.setAssignedAgentServerId(data.assignedAgentServerId);
        addConversationToMaps(data.targetId, conversation);

        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                // Inserts a complete new row under the new server id rather than updating the temp
                // row; that row stays until deleteTempConversationServerID is executed.
                getDB().insert(getContentValues(conversation));
                sendUpdateStateIntent(conversation);
                LPMobileLog.d(TAG, "Finished updating conversation with server id");
                return conversation;
            }
        });
    }

    // Remove temp conversation that we replaced it's id above
    public DataBaseCommand<Void> deleteTempConversationServerID(final String tempConversationId) {

        // Deletes every row whose id equals the temporary id; String.valueOf turns a null id into
        // the text "null" instead of throwing.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Void>() {
            @Override
            public Void query() {
                getDB().removeAll("conversationId=?", new String[]{String.valueOf(tempConversationId)});
                LPMobileLog.d(TAG, "Finished removing temp conversation");
                return null;
            }
        });
    }

    //========================= Create Conversation ================================
    public void createPendingConversation(final String targetId, final String brandId, final String tempID, final long requestId) {
        // The conversation is put in the maps at once, so lookups see it before the insert runs on
        // the executor. The row starts with sequence 0, unread -1 and a start time taken from the
        // local clock when the insert runs, and the state broadcast follows the insert.
        final Conversation conversation = new Conversation(targetId, brandId);
        conversation.setServerId(tempID);
        conversation.setState(ConversationState.PENDING);
        conversation.setConversationTTRType(TTRType.NORMAL);
        conversation.setRequestId(requestId);
        addConversationToMaps(targetId, conversation);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("brandId", brandId);
                conversationValues.put("targetId", targetId);
                conversationValues.put("conversationId", tempID);
                conversationValues.put("state", ConversationState.PENDING.ordinal());
                conversationValues.put("ttr_type", TTRType.NORMAL.ordinal());
                conversationValues.put("assignedAgentId", "");
                conversationValues.put("request_id", requestId);
                // A new row gets 0 rather than -1, so getNextConversationToFetch, which selects
                // rows at -1, never picks it for a history fetch.
                conversationValues.put("last_server_sequence", 0L);
                conversationValues.put("unread_msg", -1);
                conversationValues.put("start_time", System.currentTimeMillis());
                getDB().insert(conversationValues);
                LPMobileLog.d(TAG, "create New Pending Conversation - tempID = " + tempID);
                sendUpdateStateIntent(conversation);
            }
        });

    }

    /**
     * Same steps and column values as createPendingConversation except the state, which is QUEUED
     * here; markAllPendingConversationsAsFailed closes both states alike.
     */
    public void createIdleConversation(final String targetId, final String brandId, final String tempID, final long requestId) {
        final Conversation conversation = new Conversation(targetId, brandId);
        conversation.setServerId(tempID);
        conversation.setState(ConversationState.QUEUED);
        conversation.setConversationTTRType(TTRType.NORMAL);
        conversation.setRequestId(requestId);
        addConversationToMaps(targetId, conversation);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("brandId", brandId);
                conversationValues.put("targetId", targetId);
                conversationValues.put("conversationId", tempID);
                conversationValues.put("state", ConversationState.QUEUED.ordinal());
                conversationValues.put("ttr_type", TTRType.NORMAL.ordinal());
                conversationValues.put("assignedAgentId", "");
                conversationValues.put("request_id", requestId);
                conversationValues.put("last_server_sequence", 0L);
                conversationValues.put("unread_msg", -1);
                conversationValues.put("start_time", System.currentTimeMillis());
                getDB().insert(conversationValues);
                LPMobileLog.d(TAG, "create New Pending Conversation - tempID = " + tempID);
                sendUpdateStateIntent(conversation);
            }
        });

    }

    // Add new conversation
    public Conversation createNewCurrentConversation(final ConversationData data) {
        // The returned object is already in the maps, but its row may not exist yet, because the
        // insert and the state and new-conversation broadcasts run later on the executor.
        final Conversation conversation = new Conversation(data);
        addConversationToMaps(data.targetId, conversation);

        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                getDB().insert(getContentValues(conversation));
                LPMobileLog.i(TAG,"Create new current conversation - conversation Id = " + data.conversationId);
                sendUpdateStateIntent(conversation);
                sendUpdateNewConversationIntent(conversation);
            }
        });
        return conversation;
    }

    // Messages
    public void updateLastServerSequenceByBrandId(final String brandId, final int serverSequence) {
        // Needs a current conversation for the key; its server id, passed through String.valueOf,
        // selects the conversation for the sequence update.
        final Conversation conversation = getConversationFromTargetIdMap(brandId);
        updateLastServerSequenceByConvId(String.valueOf(conversation.getConversationServerId()), serverSequence);
    }

    /**
     * This method checks that the new arrived sequence is the right next sequence of the last sequence we received.
     * If it's the right sequence - the last sequence will be updated in DB and memory. We will have to search in our accepted
     * Sequences Set (acceptedSequenceEvents) in order to find all the next conversation continuous sequences and "charge"
     * them as well to DB and memory.
     * If it's not the right next sequence - it will be inserted into accepted Sequences Set
     * and we will wait patiently for the right next sequence to "charge" it and the next continuous sequences to the DB and memory.
     *
     * @param conversationId - conversation Id
     * @param serverSequence - Sequence
     */
    public void updateLastServerSequenceByConvId(final String conversationId, final int serverSequence) {
        // Ignores unknown conversations and repeats of the stored sequence. Example: stored 9,
        // then 11 arrives and is kept in the set; 10 then arrives, becomes the last, the drain
        // finds 11, and one write stores 11. A number lower than the stored one, say 5, is also
        // kept and stays until removeOldWaitingSequences clears it.
        final Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null &&
                conversation.getLastServerSequence() != serverSequence) {
            boolean shouldUpdate = false;
            long lastSequence = conversation.getLastServerSequence();
            // Always 1 here, so only the number right after the stored one is accepted directly.
            int gap = 1;
            if (lastSequence + gap == serverSequence) {
                conversation.setLastServerSequence(serverSequence);
                LPMobileLog.d(TAG, "Got an expected sequence!! last sequence = " + lastSequence + " (" + gap + ") , new current sequence : " +
                        serverSequence);
                shouldUpdate = true;
            } else {
                LPMobileLog.d(TAG, "Failed! Got an unexpected sequence!! last sequence = " + lastSequence + " (" + gap +
                        "),  new unexpected sequence : " +
                        serverSequence);
                acceptedSequenceEvents.add(serverSequence);
            }

            // Called in both branches: after 10 arrives with 11 and 12 waiting, the last becomes
            // 12. When the new number was only kept, the drain can still move the last sequence if
            // numbers right after it were already waiting.
            shouldUpdate = updateNextWaitingSequences(conversation, shouldUpdate);

            if (shouldUpdate) {
                LPMobileLog.d(TAG, "Running update last server sequence in db command. new last sequence = " +
                        conversation.getLastServerSequence());
                // The task reads the sequence when it runs, so it writes whatever value memory
                // holds at that time, not necessarily the one reached here.
                updateSequenceInDb(conversation);
            }
        }
    }

    /**
     * This method looks for the continual sequences of the updated sequence and updates them
     * as the last sequence in memory.
     * For example: If our last sequence before update is 9 and in Set (acceptedSequenceEvents) we
     * have sequences 10, 11, 13, 15, 16 and int parameter nextSequence = lastServerSequence + 1 = 10, this method loop
     * through them and check if 10 exists - replace last sequence to 10 (in memory) and remove 10 from the set.
     * Then we check nextSequence = 10+1 = 11, is it in acceptedSequenceEvents set? yes - Replace last sequence to 11 (in memory)
     * and remove 11 from the set. loop ends here because nextSequence = 11+1 = 12, 12 doesn't exist in the set,
     * At the end of the method we remove the numbers that found 10, 11 from the set, so now they won't be in the set.
     *
     * @param conversation - updated conversation
     * @param shouldUpdate - boolean that represents if we found any continuous next sequences
     *                     and we need to update the last sequence in db
     *                     the update will be performed in the method
     *                     updateSequenceInDb(Conversation)
     * @return - returns true if we update at least one sequence in memory
     */
    private boolean updateNextWaitingSequences(Conversation conversation, boolean shouldUpdate) {
        int nextSequence = conversation.getLastServerSequence() + 1;
        HashSet<Integer> sequencesToRemove = new HashSet<>();

        while (acceptedSequenceEvents.contains(nextSequence)) {
            LPMobileLog.d(TAG, "Waited sequence " + nextSequence + " this is the new last server sequence!");
            sequencesToRemove.add(nextSequence);
            conversation.setLastServerSequence(nextSequence);
            nextSequence += 1;
            shouldUpdate = true;
        }
        if (!sequencesToRemove.isEmpty()) {
            acceptedSequenceEvents.removeAll(sequencesToRemove);
        }
        return shouldUpdate;
    }

    /**
     * Clear waiting sequences that are less than or equal to the given sequence
     *
     * @param serverSequence - the new last sequence
     */
    private void removeOldWaitingSequences(int serverSequence) {
        HashSet<Integer> sequencesToRemove = new HashSet<>();

        // Matches are collected in a second set because removing from acceptedSequenceEvents
        // inside this for-each would throw ConcurrentModificationException.
        for (Integer sequence : acceptedSequenceEvents) {
            if (sequence <= serverSequence) {
                LPMobileLog.d(TAG, "Waited sequence " + sequence + " deleted after query messages!");
                sequencesToRemove.add(sequence);
            }
        }

        if (!sequencesToRemove.isEmpty()) {
            acceptedSequenceEvents.removeAll(sequencesToRemove);
        }
    }

    /**
     * Updates the sequence in db
     */
    private void updateSequenceInDb(final Conversation conversation) {
        // Unlike getUpdateSequenceInDb, the update has no condition on the stored sequence, so it
        // overwrites whatever the row holds; a state broadcast follows the write.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues conversationValues = new ContentValues();
                int serverSequence = conversation.getLastServerSequence();
                String conversationId = conversation.getConversationServerId();
                conversationValues.put("last_server_sequence", serverSequence);
                String where = "conversationId=?";
                String[] whereArgs = new String[]{conversationId};
                int rowsUpdated = getDB().update(conversationValues, where, whereArgs);
                LPMobileLog.d(TAG, "update sequence " + serverSequence + " for " + conversationId + " without gap. updated rows = " + rowsUpdated);
                if (conversation != null) {
                    sendUpdateStateIntent(conversation);
                }
            }
        });
    }

    /**
     * Update the lastServerSequence in DB and Memory. Returns a DataBaseCommand that updates the DB
     * only if the stored sequence plus the gap equals the new sequence, or null if the sequence is unexpected.
     *
     * @param conversationId
     * @param serverSequence
     * @param gap            - this is the difference between the new sequence and the last server sequence in Memory
     *                       When gap=1 it's kind of looking for the exact sequence.
     */
    public DataBaseCommand<Boolean> updateLastServerSequenceByConvId(final String conversationId, final int serverSequence, int gap, final boolean shouldSendIntent) {
        // Example: stored 10, gap 5, incoming 15 gives 10 + 5 = 15, so memory becomes 15 and
        // waiting numbers up to 15 are dropped; incoming 14 gives null, which callers must check.
        // With no conversation in memory the check is skipped and the command is still returned,
        // relying only on the stored value.
        final Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null) {
            long lastServerSequence = conversation.getLastServerSequence();

            if (lastServerSequence + gap != serverSequence) {
                LPMobileLog.d(TAG, "Failed! Got an unexpected sequence!! last sequence = " + lastServerSequence + " gap = " + gap + ", new unexpected sequence : " +
                        serverSequence);
                return null;
            } else {
                conversation.setLastServerSequence(serverSequence);
                LPMobileLog.d(TAG, "Got an expected sequence!! last sequence = " + lastServerSequence + " gap = " + gap + ", new current sequence : " +
                        serverSequence);
                // Numbers at or below the new last sequence are already covered, and leaving them
                // would let the drain step back over them later.
                removeOldWaitingSequences(serverSequence);
            }
        }

        return getUpdateSequenceInDb(conversationId, serverSequence, gap, shouldSendIntent, conversation);
    }

    @NonNull
    private DataBaseCommand<Boolean> getUpdateSequenceInDb(final String conversationId, final int serverSequence, final int gap, final boolean shouldSendIntent, final Conversation conversation) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Boolean>() {
            @Override
            public Boolean query() {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("last_server_sequence", serverSequence);
                String where = "conversationId" + "=?" + " and " + "last_server_sequence" +
                        "+" + gap + " = " + serverSequence;
                String[] whereArgs = new String[]{conversationId};
                int rowsUpdated = getDB().update(conversationValues, where, whereArgs);
                LPMobileLog.d(TAG, "update sequence " + serverSequence + " for " + conversationId + ". gap = " + gap + ". updated rows = " + rowsUpdated);
                if (conversation != null && shouldSendIntent) {
                    sendUpdateStateIntent(conversation);
                }

                if (rowsUpdated > 0) {
                    return true;
                }
                // Used only to log the stored sequence when the guarded update matched nothing;
                // the result is false either way.
                Cursor c = getDB().rawQuery("select last_server_sequence from conversations where conversationId =?", new String[]{conversationId});
                if (c.moveToFirst()) {
                    int lastServerSequenceInDB = c.getInt(c.getColumnIndex("last_server_sequence"));
                    LPMobileLog.d(TAG, "No rows updated! last sequence stored in db : " + lastServerSequenceInDB);
                }
                c.close();
                return false;
            }
        });
    }

    // Close conversation
    public DataBaseCommand<Conversation> updateClosedConversation(final ConversationData conversationData, boolean shouldSendIntent) {
        // Memory is changed only when the target's current conversation has the closed id; the
        // table is handled by the returned command, which must be executed. The command inserts a
        // closed row when none exists, only updates CSAT and broadcasts when the row is already
        // closed (returning null), or closes the row and broadcasts.
        String targetId = conversationData.targetId;
        final Conversation conversation = getConversationFromTargetIdMap(targetId);
        // For auto closing scenarios
        shouldSendIntent = shouldNotifyUIConversationClosed(conversationData.closeReason, conversationData.brandId, conversationData.endTs, shouldSendIntent);


        // Computed once from the adjusted flag and used both for memory and for the row, so both
        // agree on the CSAT status.
        CSAT.CSAT_SHOW_STATUS isShowedCsat = calculateShowedCsat(conversationData, shouldSendIntent);
        // Calls equals on the incoming id, so conversationData.conversationId must not be null
        // when a current conversation exists.
        if (conversation != null && conversationData.conversationId.equals(conversation.getConversationServerId())) {
            // If the conversation is already closed, do not close it again!
            if (conversation.getState() != ConversationState.CLOSE) {
                LPMobileLog.i(TAG, "Closing conversation " + conversationData.conversationId + ", close reason:" + conversationData.closeReason + ", close ts:" + conversationData.endTs);
                conversation.setState(ConversationState.CLOSE);
                // TTR timers are cancelled only on the change to CLOSE; a repeated close for an
                // already closed conversation keeps its close data.
                conversation.getTTRManager().cancelAll();
                conversation.setCloseReason(conversationData.closeReason);
                conversation.setCloseTime(conversationData.endTs);
                conversation.setAssignedAgentServerId(conversationData.assignedAgentServerId);
            }

            // Set even when the conversation was already closed, so a later close event can still
            // change only the CSAT status.
            conversation.setShowedCSAT(isShowedCsat);
        }


        // The parameter was reassigned above, so a final copy is needed for the anonymous class to
        // read it.
        final boolean finalShouldSendIntent = shouldSendIntent;
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                Cursor cursor = getDB().query(null, "conversationId=?", new String[]{conversationData.conversationId}, null, null, null);
                // Reads the row again instead of using the in-memory object; this local shadows
                // the outer one, so the object changed here is a fresh copy, not the one in the
                // maps.
                Conversation conversation = readConversation(cursor);
                if (conversation == null) {
                    LPMobileLog.i(TAG, "Old conversation " + conversationData.conversationId + " does not exist in DB. creating new one closed conversation, close reason:" + conversationData.closeReason + ", close ts:" + conversationData.endTs);
                    // Reached when the close arrives for a conversation with no local row; the row
                    // is built from the close data and marked CLOSE with the computed CSAT status.
                    conversation = new Conversation(conversationData);
                    conversation.setServerId(conversationData.conversationId);
                    conversation.setAssignedAgentServerId(conversationData.assignedAgentServerId);
                    conversation.setConversationTTRType(conversationData.conversationTTRType);
                    conversation.setCloseReason(conversationData.closeReason);
                    conversation.setCloseTime(conversationData.endTs);
                    conversation.setState(ConversationState.CLOSE);
                    conversation.setShowedCSAT(isShowedCsat);
                    getDB().insert(getContentValues(conversation));
                } else {
                    // If state is already CLOSED, only the CSAT status is updated and the closing is notified
                    if (conversation.getState() == ConversationState.CLOSE) {
                        // Enum values compared by identity; the row is rewritten only when the
                        // CSAT status actually differs.
                        if (conversation.isShowedCSAT() != isShowedCsat) {
                            conversation.setShowedCSAT(isShowedCsat);
                            getDB().update(getContentValues(conversation), "conversationId=?", new String[]{String.valueOf(conversation.getConversationServerId())});
                        }
                        if (finalShouldSendIntent) {
                            sendUpdateCSATConversationIntent(conversation);
                        }
                        sendConversationClosedIntent(conversation);
                        // Callers receive null when the row was already closed, and a conversation
                        // from the other two branches.
                        return null;
                    } else {
                        LPMobileLog.d(TAG, "Closing current conversation.. ");
                        conversation.setState(ConversationState.CLOSE);
                        conversation.setCloseReason(conversationData.closeReason);
                        conversation.setCloseTime(conversationData.endTs);
                        conversation.setAssignedAgentServerId(conversationData.assignedAgentServerId);
                        conversation.setShowedCSAT(isShowedCsat);
                        getDB().update(getContentValues(conversation), "conversationId=?", new String[]{String.valueOf(conversation.getConversationServerId())});
                        if (finalShouldSendIntent) {
                            sendUpdateCSATConversationIntent(conversation);
                        }
                        sendConversationClosedIntent(conversation);
                    }
                }

                return conversation;
            }
        });
    }

    // Notify Background closed conversation
    public void notifyClosedConversationFromDB(final String brandId) {
        // On the executor: the inner query finds the latest close time among the brand's closed
        // rows, the outer query returns the rows with that close time, and readConversation keeps
        // the first and closes the cursor.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LPMobileLog.d(TAG, "notifyClosedConversationFromDB");
                Conversation conversation;
                Cursor c = getDB().rawQuery("select * from conversations where close_time = ( SELECT MAX ( close_time ) from  conversations where " +
                        "brandId = ? and state = ? )"
                        , new Object[]{brandId, ConversationState.CLOSE.ordinal()});
                if (c != null) {
                    try {
                        conversation = readConversation(c);
                        if (conversation != null) {
                            LPMobileLog.d(TAG, "notifyClosedConversationFromDB : " + conversation.getConversationServerId());
                            LPMobileLog.d(TAG, "notifyClosedConversationFromDB conversation.isShowedCSAT(): " + conversation.isShowedCSAT());
                            // The CSAT broadcast needs both a NOT_SHOWN status and a close that is
                            // neither automatic nor past the survey expiry; the closed broadcast
                            // is sent for any row found.
                            if (conversation.isShowedCSAT() == CSAT.CSAT_SHOW_STATUS.NOT_SHOWN) {
                                LPMobileLog.d(TAG, "notifyClosedConversationFromDB : " + conversation.getConversationServerId());
                                if (shouldNotifyUIConversationClosed(conversation.getCloseReason(), brandId, conversation.getCloseTime(), true)) {
                                    sendUpdateCSATConversationIntent(conversation);
                                }
                            }
                            sendConversationClosedIntent(conversation);
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        });
    }

    // Close all pending conversation for specific brand
    public void markAllPendingConversationsAsFailed(final String brandId) {
        // Memory is changed only for the brand's current conversation in the key map and gets a
        // local close time; only the state column is written, so the stored close_time of each
        // affected row is left as it was.
        Conversation conversation = getConversationFromTargetIdMap(brandId);
        if (conversation != null && (conversation.getState() == ConversationState.PENDING || conversation.getState() == ConversationState.QUEUED)) {
            conversation.setState(ConversationState.CLOSE);
            conversation.setCloseTime(System.currentTimeMillis());
        }
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String where = "state IN (?, ?) AND brandId = ?";
                ContentValues contentValues = new ContentValues();
                contentValues.put("state", ConversationState.CLOSE.ordinal());
                // The database step closes only rows still in the pending or queued state for this brand.
                int rowsUpdated = getDB().update(contentValues, where, new String[]{String.valueOf(ConversationState.PENDING.ordinal()),
                        String.valueOf(ConversationState.QUEUED.ordinal()), brandId});
                LPMobileLog.d(TAG, String.format("Updated %d pending conversation as Closed on DB", rowsUpdated));
            }
        });
    }

    /**
     * A false flag stays false. A true flag turns false for a TIMEOUT or SYSTEM close reason,
     * otherwise when checkExpiry finds the survey window over.
     */
    private boolean shouldNotifyUIConversationClosed(CloseReason closeReason, String brandId, long endTS, boolean shouldSendIntent) {
        if (shouldSendIntent) {
            if (isAutoClose(closeReason)) {
                LPMobileLog.d(TAG, "Updating closed conversation. Close Reason = System. do not update UI.");
                shouldSendIntent = false;
            } else {
                shouldSendIntent = checkExpiry(brandId, endTS, shouldSendIntent);
            }
        }
        return shouldSendIntent;
    }

    private boolean isAutoClose(CloseReason closeReason) {
        return closeReason == CloseReason.TIMEOUT || closeReason == CloseReason.SYSTEM;
    }

    /**
     * A configured 0 turns the check off. Example: 60 minutes gives 3,600,000 ms; with clock
     * difference 2,000 and end time T, the close counts at local T + 2,000, so 61 minutes after
     * that the flag becomes false, while exactly 60 minutes keeps it, since the test is strictly
     * greater.
     */
    private boolean checkExpiry(String brandId, long endTS, boolean shouldSendIntent) {
        int expirationInMinutes = Configuration.getInteger(R.integer.csatSurveyExpirationInMinutes);
        if (expirationInMinutes != 0) {
            long offset = mController.mConnectionController.getClockDiff(brandId);
            long currentTime = System.currentTimeMillis();
            long convEndTimeWithoutOffset = offset + endTS;
            long delta = TimeUnit.MINUTES.toMillis(expirationInMinutes);
            if (currentTime - convEndTimeWithoutOffset > delta) {
                LPMobileLog.d(TAG, "Closing conversation- time expired for CSAT. endTime = " + convEndTimeWithoutOffset + " expirationInMinutes = " + expirationInMinutes);
                shouldSendIntent = false;
            }
        }
        return shouldSendIntent;
    }

    /**
     * When no UI notice is due the status is NO_NEED_TO_SHOW; otherwise it is the incoming CSAT's
     * status, or NOT_SHOWN when the data carries no CSAT.
     */
    private CSAT.CSAT_SHOW_STATUS calculateShowedCsat(ConversationData conversationData, boolean shouldSendIntent) {
        CSAT.CSAT_SHOW_STATUS isShowedCsat = CSAT.CSAT_SHOW_STATUS.NOT_SHOWN;
        if (shouldSendIntent) {
            if (conversationData.csat != null) {
                isShowedCsat = conversationData.csat.isShowedCsat();
            }
        } else {
            isShowedCsat = CSAT.CSAT_SHOW_STATUS.NO_NEED_TO_SHOW;
        }
        return isShowedCsat;
    }

    // ==================================== Intents ========================================
    protected static void sendConversationClosedIntent(Conversation conversation) {
        // Carries target, id and assigned agent but no state, unlike the update broadcast.
        Bundle data = new Bundle();
        data.putString(KEY_CONVERSATION_TARGET_ID, conversation.getTargetId());
        data.putString(KEY_CONVERSATION_ID, conversation.getConversationServerId());
        data.putString(KEY_CONVERSATION_ASSIGNED_AGENT, conversation.getAssignedAgentServerId());
        LPMobileLog.d(TAG, "Sending Conversation autoClosed update with : " + data);
        LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_CONVERSATION_CLOSED, data);
    }

    protected static void sendUpdateStateIntent(Conversation conversation) {
        // The state's ordinal is read, so the conversation's state must not be null when
        // broadcasting.
        Bundle data = new Bundle();
        data.putString(KEY_CONVERSATION_TARGET_ID, conversation.getTargetId());
        data.putString(KEY_CONVERSATION_ID, conversation.getConversationServerId());
        data.putInt(KEY_CONVERSATION_STATE, conversation.getState().ordinal());
        data.putString(KEY_CONVERSATION_ASSIGNED_AGENT, conversation.getAssignedAgentServerId());
        LPMobileLog.d(TAG, "Sending Conversation update with : " + data);
        LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_CONVERSATION, data);
    }

    protected static void sendUpdateCSATConversationIntent(Conversation conversation) {
        // Same fields as the state update plus the CSAT status as its numeric value.
        Bundle data = new Bundle();
        data.putString(KEY_CONVERSATION_TARGET_ID, conversation.getTargetId());
        data.putString(KEY_CONVERSATION_ID, conversation.getConversationServerId());
        data.putInt(KEY_CONVERSATION_STATE, conversation.getState().ordinal());
        data.putString(KEY_CONVERSATION_ASSIGNED_AGENT, conversation.getAssignedAgentServerId());
        data.putInt(KEY_CONVERSATION_SHOWED_CSAT, conversation.isShowedCSAT().getCsatValue());
        LPMobileLog.d(TAG, "Sending Conversation CSAT update with : " + data);
        LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_CSAT_CONVERSATION, data);
    }

    protected static void sendUpdateNewConversationIntent(Conversation conversation) {
        // Only target and id; the broadcast is sent once the new row is inserted.
        Bundle data = new Bundle();
        data.putString(KEY_CONVERSATION_TARGET_ID, conversation.getTargetId());
        data.putString(KEY_CONVERSATION_ID, conversation.getConversationServerId());
        LPMobileLog.d(TAG, "Sending Conversation update with : " + data);
        LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_NEW_CONVERSATION_MSG, data);
    }

    protected static void sendUpdateUnreadMsgIntent(Conversation conversation) {
        // Only the target id is sent, so receivers must read the count themselves.
        Bundle data = new Bundle();
        data.putString(KEY_CONVERSATION_TARGET_ID, conversation.getTargetId());
        LPMobileLog.d(TAG, "Sending Conversation update with : " + data);
        LocalBroadcast.sendBroadcast(BROADCAST_UPDATE_UNREAD_MSG, data);
    }

    // ==================================== DB Helpers ========================================
    private static ContentValues getContentValues(Conversation conversation) {
        // Builds every column except last_server_sequence and updating_in_progress_semaphore, so
        // an update with these values leaves those two columns alone and an insert leaves them to
        // the table. Null enums become -1; the CSAT status must not be null.
        ContentValues conversationValues = new ContentValues();
        conversationValues.put("conversationId", conversation.getConversationServerId());
        conversationValues.put("brandId", conversation.getBrandId());
        conversationValues.put("targetId", conversation.getTargetId());
        conversationValues.put("state", conversation.getState() == null ? -1 : conversation.getState().ordinal());
        conversationValues.put("ttr_type", conversation.getConversationTTRType() == null ? -1 : conversation.getConversationTTRType().ordinal());
        conversationValues.put("assignedAgentId", conversation.getAssignedAgentServerId());
        conversationValues.put("request_id", conversation.getRequestId());
        conversationValues.put("close_reason", conversation.getCloseReason() == null ? -1 : conversation.getCloseReason().ordinal());
        conversationValues.put("close_time", conversation.getCloseTime());
        conversationValues.put("showed_csat", conversation.isShowedCSAT().getCsatValue());
        conversationValues.put("unread_msg", conversation.getUnreadMessages());
        conversationValues.put("start_time", conversation.getStartTs());
        return conversationValues;
    }

    //==================== TTR ======================================
    public void updateTTRType(final String targetId, TTRType type, long ttr, long minTTR, long offset) {
        // Any conversation found gets its TTR manager updated; the type is set in memory at once
        // and written to the row only when it changed.
        Conversation conversation = getConversationFromTargetIdMap(targetId);
        if (conversation != null) {
            conversation.getTTRManager().updateTTR(targetId, ttr, minTTR, offset);
            if (type != conversation.getConversationTTRType()) {
                final Conversation finalConversation = conversation;
                final TTRType finalType = type;
                conversation.setConversationTTRType(finalType);
                DataBaseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues conversationValues = new ContentValues();
                        conversationValues.put("ttr_type", finalType.ordinal());
                        getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(finalConversation.getConversationServerId())});
                    }
                });
            }
        }
    }

    /**
     * Gives -1 when the target has no current conversation; otherwise the TTR manager computes the
     * value.
     */
    public long calculateEffectiveTTR(String targetId, TTRType type, long currTime, long agentInitTS, long ttr, long offset) {
        long effectiveTTR = -1;
        Conversation conversation = getConversationFromTargetIdMap(targetId);
        if (conversation != null) {
            effectiveTTR = conversation.getTTRManager().calculateEffectiveTTR(targetId, currTime, agentInitTS, ttr, offset);
        }

        return effectiveTTR;
    }

    /**
     * Does nothing when the target has no current conversation.
     */
    public void resetEffectiveTTR(String targetId) {
        Conversation conversation = getConversationFromTargetIdMap(targetId);
        if (conversation != null) {
            conversation.getTTRManager().resetEffectiveTTR();
        }
    }

    /**
     * Does nothing when the target has no current conversation.
     */
    public void showTTR(String targetId) {
        Conversation conversation = getConversationFromTargetIdMap(targetId);
        if (conversation != null) {
            conversation.getTTRManager().showTTR(targetId);
        }
    }

    // Update that the business is on off hours
    public void notifyOffHoursStatus(String brandId) {
        // Uses the brand-named lookup, which reads the same target-id map as
        // getConversationFromTargetIdMap, so the brand id must be the key the conversation is
        // stored under.
        Conversation conversation = getConversationFromBrandIdMap(brandId);
        if (conversation != null) {
            conversation.getTTRManager().updateIfOffHours(brandId);
        }
    }

    // ==================================== CSAT Updates ================================================

    public void updateCSAT(final String brandId, final String conversationIdToUpdate) {
        // Memory changes only for the matching current conversation, and equals is called on the
        // given id, so it must not be null there; the row is marked SHOWN whether or not memory
        // matched.
        final Conversation conversation = getConversationFromTargetIdMap(brandId);
        if (conversation != null && conversationIdToUpdate.equals(conversation.getConversationServerId()))
            conversation.setShowedCSAT(CSAT.CSAT_SHOW_STATUS.SHOWN);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("showed_csat", CSAT.CSAT_SHOW_STATUS.SHOWN.getCsatValue());
                getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(conversationIdToUpdate)});
            }
        });
    }

    // Get conversation info from DB by its server id
    public DataBaseCommand<Conversation> getConversationByServerIDFromDB(final String serverID) {
        // Reads by id alone with no target filter; readConversation keeps the first row and closes
        // the cursor.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                Conversation conversation = null;
                Cursor c = getDB().rawQuery("select * from conversations where conversationId = ?", new Object[]{serverID});
                if (c != null) {
                    conversation = readConversation(c);
                }
                return conversation;
            }
        });
    }

    // ==================================== Conversation Map Utils ============================================
    protected void addConversationToMaps(String targetId, Conversation conversation) {
        // Replaces the target's current conversation, but the old one's server-id entry stays in
        // the second map. Both ids must be readable, and the brand's preference is rewritten with
        // the new id every time.
        mConversationsByAccountId.put(targetId, conversation);
        mConversationsByServerId.put(conversation.getConversationServerId(), conversation);
        PreferenceManager.getInstance().setStringValue(KEY_CONVERSATION_ID_IN_PREFERENCES, conversation.getBrandId(), conversation.getConversationServerId());
        LPMobileLog.d(TAG, "Putting conversation in ConversationMap. Conversation Id: " + conversation.getConversationServerId() + " targetId: " + conversation.getTargetId());
    }

    private void removeConversationFromMaps(String targetId, String conversationServerId) {
        // The target entry is dropped only when it holds this server id, so a newer current
        // conversation survives; the server-id entry is removed either way, and the stored id must
        // not be null for equals.
        Conversation conversation = mConversationsByAccountId.get(targetId);
        if (conversation != null && conversation.getConversationServerId().equals(conversationServerId)) {
            mConversationsByAccountId.remove(targetId);
        }
        mConversationsByServerId.remove(conversationServerId);
        LPMobileLog.d(TAG, "Removing conversation Id: " + conversationServerId + " targetId: " + targetId);
    }

    public Conversation getConversationFromBrandIdMap(String brandId) {
        // Body identical to getConversationFromTargetIdMap: reads the target-id map and puts the
        // found object back under its server id when missing.
        Conversation conversation = mConversationsByAccountId.get(brandId);
        if (conversation != null) {
            String conversationServerId = conversation.getConversationServerId();
            if (conversationServerId != null && mConversationsByServerId.get(conversationServerId) == null) {
                mConversationsByServerId.put(conversationServerId, conversation);
            }
        }
        return conversation;
    }

    private void removeAllConversationsFromMaps(String targetId) {
        // An OPEN conversation is kept. Otherwise only the current conversation's two entries go;
        // older objects left under other server ids stay in the second map.
        if (isConversationActive(targetId)) {
            LPMobileLog.w(TAG, "removeAllConversationsFromMaps: current conversation from brand " + targetId + " is active. Did not remove");
            return;
        }
        Conversation conversation = mConversationsByAccountId.get(targetId);
        if (conversation != null) {
            String conversationId = conversation.getConversationServerId();
            mConversationsByServerId.remove(conversationId);
            LPMobileLog.d(TAG, "removeAllConversationsFromMaps: Removing conversation ID" + conversationId);
            mConversationsByAccountId.remove(targetId);
            LPMobileLog.d(TAG, "Removed conversations of targetId: " + targetId);
        }
    }

    public DataBaseCommand<Integer> clearConversations(final String targetId) {
        // Memory is cleared at once; the delete runs only when the command is executed, removing
        // the target's rows whose state column holds 0. The where fields belong to the anonymous
        // class and are set when it is built.
        removeAllConversationsFromMaps(targetId);
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Integer>() {
            String whereString = "targetId" + "=?" + " and " + "state" + "=?";
            String[] whereArgs = new String[]{targetId, "0"};
            @Override
            public Integer query() {
                return getDB().removeAll(whereString, whereArgs);
            }
        });
    }

    public Conversation getConversationFromTargetIdMap(String targetId) {
        // Example: the target maps to a conversation with server id c1 while the server-id map has
        // no c1, so c1 is put back before returning.
        Conversation conversation = mConversationsByAccountId.get(targetId);
        if (conversation != null) {
            String conversationServerId = conversation.getConversationServerId();
            if (conversationServerId != null && mConversationsByServerId.get(conversationServerId) == null) {
                mConversationsByServerId.put(conversationServerId, conversation);
            }
        }
        return conversation;
    }

    public Conversation getConversationFromServerIdMap(String conversationServerId) {
        // On a miss the current conversations are scanned for the id and the hit is put in the
        // server-id map; the scan calls equals on the given id, so it must not be null when the
        // target map has entries. No hit gives null.
        Conversation conversation = mConversationsByServerId.get(conversationServerId);
        if (conversation == null) {
            for (Map.Entry<String, Conversation> convEntry : mConversationsByAccountId.entrySet()) {
                Conversation convEntryValue = convEntry.getValue();
                String convEntryValueServerId = convEntryValue.getConversationServerId();
                if (conversationServerId.equals(convEntryValueServerId)) {
                    mConversationsByServerId.put(conversationServerId, convEntryValue);
                    return convEntryValue;
                }
            }
        }
        return conversation;
    }

    // ==================================== Query Conversations From DB========================================
    public DataBaseCommand<Conversation> fetchPreviousConversation(final String targetId) {
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<Conversation>() {
            @Override
            public Conversation query() {
                // Takes the most recently started row of the target still at sequence -1 and hands
                // it to a fetch manager; readConversation closes the cursor, and the later close
                // is a second call on it.
                Cursor c = getNextConversationToFetch(targetId);
                Conversation conversation = null;
                if (c != null && c.moveToFirst()) {
                    conversation = readConversation(c);
                    getFetchConversationManager().fetchConversation(conversation);
                }
                if (c != null) {
                    c.close();
                }
                return conversation;
            }
        });
    }

    public Conversation getNewestClosedConversation(String targetId) {
        // Newest by close time among the target's closed rows; the cursor is closed on every path
        // and null comes back when none exists.
        Cursor c = getDB().rawQuery(
                "select * from conversations where targetId = ? and state = ? order by close_time DESC limit 1"
                , new Object[]{targetId, ConversationState.CLOSE.ordinal()});
        if (c != null && c.moveToFirst()) {
            try {
                if (c.getCount() == 1) {
                    return new Conversation(c);
                }
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }
        return null;
    }

    @NonNull
    protected FetchConversationManager getFetchConversationManager() {
        return new FetchConversationManager(mController);
    }

    private Cursor getNextConversationToFetch(String targetId) {
        // Rows still at -1 only; createPendingConversation and createIdleConversation store 0, and
        // saveMessages moves an empty result from -1 to 0, so such rows drop out.
        return getDB().rawQuery("select * from conversations where targetId = ? and last_server_sequence = -1 order by start_time DESC limit 1", new Object[]{targetId});
    }

    public boolean isMoreConversationAvailableToLoad(String targetId) {
        // When only open conversations are displayed, no history is offered. Otherwise the next
        // candidate from getNextConversationToFetch decides, and with no candidate the answer is
        // false.
        ConversationViewParams conversationViewParams = mController.getConversationViewParams();
        if (conversationViewParams.getHistoryConversationsStateToDisplay() == LPConversationsHistoryStateToDisplay.OPEN)
            return false; // filtered to open conversation only

        Cursor c = getNextConversationToFetch(targetId);
        if (c != null && c.moveToFirst()) {
            try {
                if (c.getCount() == 1) {
                    Conversation conversation = readConversation(c);
                    boolean shouldFetch = true;
                    if (conversationViewParams.isFilterOn()) {
                        // 86,400,000 ms is one day; e.g. 30 days gives 2,592,000,000 ms, so a
                        // candidate closed or started earlier than now minus that is not fetched.
                        long dateToCheckMilliSec = conversationViewParams.getHistoryConversationsMaxDays() * 86400000L;
                        // The end-date type returns from inside its case, the start-date type
                        // breaks out to the start-time check below, and any other type returns
                        // true without a date test.
                        switch (conversationViewParams.getHistoryConversationMaxDaysType()) {
                            case endConversationDate:
                                if (conversation.getCloseTime() < (System.currentTimeMillis() - dateToCheckMilliSec)) {
                                    shouldFetch = false;
                                }
                                return shouldFetch;
                            case startConversationDate:
                                break;
                            default:
                                return shouldFetch;
                        }
                        if (conversation.getStartTs() < (System.currentTimeMillis() - dateToCheckMilliSec)) {
                            shouldFetch = false;
                        }
                    }
                    return shouldFetch;
                }
            } finally {
                c.close();
            }
        } else if (c != null) {
            c.close();
        }
        return false;
    }

    // Updating in progress
    public void setUpdateRequestInProgress(final String conversationId, final int numUpdateInProgress) {
        // Sets an absolute count, in memory at once and in the row later, unlike the add and
        // remove methods that change it by one.
        Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null) {
            LPMobileLog.d(TAG, "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + numUpdateInProgress);
            conversation.setUpdateInProgress(numUpdateInProgress);
        }

        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LPMobileLog.d(TAG, "update request for conversation in DB: " + conversationId + ", numUpdateInProgress: " + numUpdateInProgress);
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("updating_in_progress_semaphore", numUpdateInProgress);
                getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(conversationId)});
            }
        });
    }

    /**
     * Memory and the row are each changed by one from their own current value, so they stay equal
     * only if they were equal before.
     */
    public void addUpdateRequestInProgress(final String conversationId) {
        Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null) {
            int newValue = conversation.getUpdateInProgress() + 1;
            LPMobileLog.d(TAG, "adding update request in progress for conversation: " + conversationId + ", requests in progress: " + newValue);
            conversation.setUpdateInProgress(newValue);
        }

        updateRequestsInProgress(conversationId, 1);
    }

    /**
     * Nothing bounds the count below: at 0 it becomes -1 in memory and in the row.
     */
    public void removeUpdateRequestInProgress(final String conversationId) {
        Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null) {
            int newValue = conversation.getUpdateInProgress() - 1;
            LPMobileLog.d(TAG, "removing update request for conversation: " + conversationId + ", requests in progress: " + newValue);
            conversation.setUpdateInProgress(newValue);
        }

        updateRequestsInProgress(conversationId, -1);
    }

    /**
     * Read-modify-write on the executor. A missing row reads as 0, and the update then matches
     * nothing, so no row is created.
     */
    private void updateRequestsInProgress(final String conversationId, final int value) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Cursor c = null;
                try {
                    c = getDB().query(new String[]{"updating_in_progress_semaphore"}, "conversationId" + " = ? ", new String[]{conversationId}, null, null, null);
                    int numUpdateInProgress = 0;
                    if (c != null && c.moveToFirst()) {
                        numUpdateInProgress = c.getInt(c.getColumnIndex("updating_in_progress_semaphore"));
                    }
                    LPMobileLog.d(TAG, "update request for conversation in DB: " + conversationId + ", requests in progress: " + numUpdateInProgress + " added value = " + value);
                    ContentValues conversationValues = new ContentValues();
                    conversationValues.put("updating_in_progress_semaphore", numUpdateInProgress + value);
                    getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(conversationId)});
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    public void updateConversationState(final String targetId, final String conversationId, final ConversationState state) {
        // Memory and the database row are both chosen by conversation id.
        Conversation conversation = getConversationFromServerIdMap(conversationId);
        if (conversation != null) {
            LPMobileLog.d(TAG, "update conversation state, new state = " + state);
            // The state is set in memory at once; the row gets its ordinal later, so the state
            // must not be null.
            conversation.setState(state);
        }

        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LPMobileLog.d(TAG, "update new state for conversation in DB: " + conversationId + ", state: " + state);
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("state", state.ordinal());
                getDB().update(conversationValues, "conversationId=?", new String[]{String.valueOf(conversationId)});
            }
        });

    }

    public DataBaseCommand<List<Conversation>> getNotUpdatedConversations(final String brandId) {
        // Rows of the brand with a positive counter, built as fresh objects, not the in-memory
        // ones; a null cursor gives null and no rows give an empty list.
        return new DataBaseCommand<>(new DataBaseCommand.QueryCommand<List<Conversation>>() {
            @Override
            public List<Conversation> query() {
                Cursor c = getDB().rawQuery(
                        "select * from conversations where brandId = ? and updating_in_progress_semaphore > 0 "
                        , new Object[]{brandId});
                try {
                    if (c == null){
                        return null;
                    }

                    List<Conversation> conversations = new ArrayList<Conversation>(c.getCount());
                    while (c.moveToNext()) {
                        conversations.add(new Conversation(c));
                    }
                    return conversations;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
    }

    @Override
    public void clear() {
        // Clear TTR timers
        for (Conversation conversation : mConversationsByAccountId.values()) {
            conversation.getTTRManager().clear();
        }

        mConversationsByAccountId.clear();
        mConversationsByServerId.clear();
        acceptedSequenceEvents.clear();
    }

    /**
     * Stops the TTR managers of the current conversations only; maps and waiting sequences keep
     * their content.
     */
    public void shutDown() {
        for (Conversation conversation : mConversationsByAccountId.values()) {
            conversation.getTTRManager().shutDown();
        }
    }

    // Create a locked placeholder conversation for the first message
    public void createDummyConversationForFirstMessage(final String targetId, final String brandId,
                                                       final String dummyConversationId, final long lastMessageSeq,
                                                       final long startTime) {
        // Writes only the row, in LOCKED state with the given sequence and start time; the maps
        // are not touched and nothing is broadcast, so lookups find it only through the table.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues conversationValues = new ContentValues();
                conversationValues.put("brandId", brandId);
                conversationValues.put("targetId", targetId);
                conversationValues.put("conversationId", dummyConversationId);
                conversationValues.put("state", ConversationState.LOCKED.ordinal());
                conversationValues.put("ttr_type", TTRType.NORMAL.ordinal());
                conversationValues.put("assignedAgentId", "");
                conversationValues.put("request_id", -1);
                conversationValues.put("last_server_sequence", lastMessageSeq);
                conversationValues.put("unread_msg", -1);
                conversationValues.put("start_time", startTime);
                getDB().insert(conversationValues);
                LPMobileLog.d(TAG, "create dummy Conversation for first message- startTime = " + startTime);
            }
        });
    }

    public void saveMessagesResult(@Nullable final String conversationDialogID, @NotNull final ArrayList<ContentEventNotification> messagesResult,
                                   final boolean firstNotification, final boolean shouldSendIntent, @NotNull final ICallback<Conversation, Exception> callback) {

        // The id is checked in memory first, with the scan fallback, before reading the table.
        final Conversation currentConversation = getConversationFromServerIdMap(conversationDialogID);
        if (currentConversation == null) {
            // When the conversation is in neither map it is read from the database first; if no
            // row exists either, nothing is saved and the callback gets an error.
            getConversationByServerIDFromDB(conversationDialogID).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
                @Override
                public void onResult(Conversation conversation) {
                    if (conversation != null) {
                        saveMessages(conversation, messagesResult, firstNotification, shouldSendIntent, callback);
                    } else {
                        callback.onError(new Exception("No conversation " + conversationDialogID));
                    }
                }
            }).execute();
        } else {
            saveMessages(currentConversation, messagesResult, firstNotification, shouldSendIntent, callback);

        }

    }

    /**
     * Empty results: a never-fetched conversation at -1 is asked to move to 0 with gap 1 (-1 + 1 =
     * 0, accepted); a conversation at 5 asks for 5 with gap 1, which fails and gives null. The
     * callback then gets an error in either case.
     */
    private void saveMessages(final Conversation conversation, final ArrayList<ContentEventNotification> messagesResult,
                              final boolean firstNotification, boolean shouldSendIntent, @NotNull final ICallback<Conversation, Exception> callback) {

        if (messagesResult.size() == 0) {
            // Keep this to check errors in log
            LPMobileLog.d(TAG, "No messages in query response.");
            int lastSequence;
            if (conversation.getLastServerSequence() == -1)
                lastSequence = 0;
            else
                lastSequence =  conversation.getLastServerSequence();
            DataBaseCommand<Boolean> command = updateLastServerSequenceByConvId(conversation.getConversationServerId(),
                    lastSequence, 1, shouldSendIntent);
            if (command != null) {
                command.execute();
            }
            callback.onError(new Exception("Empty results - no messages"));
            return;
        }

        int lastSequence = -1;
        // Walks back from the end to the last message with a sequence; e.g. sequences 3, 4, -1
        // give 4, and all -1 give -1.
        for (int i = messagesResult.size() - 1; i >= 0; i--) {
            if (messagesResult.get(i).sequence > -1) {
                lastSequence = messagesResult.get(i).sequence;
                break;
            }
        }

        LPMobileLog.d(TAG, conversation.getConversationServerId() + " - Last sequence event received in query messages response: " + lastSequence);
        // The gap is the distance from the stored sequence: stored 2 and last 7 give gap 5, so 2 +
        // 5 = 7 passes when this object is the one in memory. An equal sequence gives gap 0 and
        // rewrites the same value.
        if (lastSequence != -1 && lastSequence >= conversation.getLastServerSequence()) {
            DataBaseCommand<Boolean> command = updateLastServerSequenceByConvId(conversation.getConversationServerId(),
                    lastSequence, lastSequence - conversation.getLastServerSequence(), shouldSendIntent);
            command.setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Boolean>() {
                @Override
                public void onResult(Boolean isEventExpected) {
                    // Runs after the sequence write whatever it returned; the messages are then
                    // stored, and the callback gets success only after they are saved.
                    String originatorId = mController.getOriginatorId(conversation.getTargetId());
                    long brandOffset = mController.mConnectionController.getClockDiff(conversation.getBrandId());
                    mController.amsMessages.addMultipleMessages(messagesResult, originatorId, conversation.getBrandId(),
                            conversation.getTargetId(), conversation.getConversationServerId(),
                            brandOffset, firstNotification, shouldSendIntent).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Void>() {
                        @Override
                        public void onResult(Void data) {
                            callback.onSuccess(conversation);
                            LPMobileLog.d(TAG, "Finished saving " + messagesResult.size() + " messages for conversation id " + conversation.getConversationServerId());
                        }
                    }).execute();
                }
            });
            command.execute();
        } else {
            // Example: stored 10, newest in the results 8 (or no sequence at all): the messages
            // are not saved and the callback still gets success.
            LPMobileLog.d(TAG, conversation.getConversationServerId() + " - didn't receive any new sequence " + lastSequence);
            callback.onSuccess(conversation);
        }
    }
}
