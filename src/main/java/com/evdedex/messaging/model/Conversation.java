/*
 * Holds the in-memory state of one conversation. It is built empty for a target and brand, from
 * server data in ConversationData, or from a database row read through a Cursor. Each constructor
 * creates its own TTRManager for the target id, while the PendingConversationData is created per
 * instance and filled by none of them. Enum columns are read back from stored ordinals, and -1 in
 * the TTR type and close reason columns means no value. The only setter with a rule is
 * setLastServerSequence, which never moves the sequence backwards.
 */
package com.evdedex.messaging.model;

import android.database.Cursor;

import com.evdedex.api.response.types.CSAT;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.log.LPMobileLog;

public class Conversation {

    private static final String TAG = Conversation.class.getSimpleName();
    private String mConvServerID;
    private String mBrandId;
    private String mTargetId;
    private ConversationState mConversationState;
    /**
     * Stays NORMAL unless a constructor sets it; the cursor constructor keeps NORMAL when ttr_type
     * holds -1.
     */
    private TTRType mConversationTTRType = TTRType.NORMAL;
    private String mAssignedAgentServerId;
    private long mRequestId;
    private TTRManager mTTRManager;
    /**
     * -1 means no server sequence seen yet, so any real sequence replaces it.
     */
    private int mLastServerSequence = -1; //default
    private long mStartTs;
    private int mUnreadMessages;
    private CSAT.CSAT_SHOW_STATUS mShowedCSAT = CSAT.CSAT_SHOW_STATUS.NO_VALUE;
    /**
     * -1 until set; the ConversationData constructor copies endTs and the cursor constructor
     * copies close_time.
     */
    private long mCloseTime = -1;
    /**
     * Loaded from the updating_in_progress_semaphore column and otherwise only read and written
     * through its accessors.
     */
    private int mUpdateInProgress = 0;
    private CloseReason mCloseReason = null;
    private PendingConversationData mPendingConversationData = new PendingConversationData();

    /**
     * Starts with no conversation id and a null state, so isConversationOpen is false until
     * setState is called.
     */
    public Conversation(String targetId, String brandId) {
        LPMobileLog.d("AmsConversation", "constructor1");
        mTargetId = targetId;
        mBrandId = brandId;
        mTTRManager = new TTRManager(mTargetId);
    }

    /**
     * Fields absent from ConversationData keep their defaults: last server sequence -1, CSAT
     * status NO_VALUE and update-in-progress 0.
     */
    public Conversation(ConversationData conversationData) {
        mTargetId = conversationData.targetId;
        mBrandId = conversationData.brandId;
        mConvServerID = conversationData.conversationId;
        mRequestId = conversationData.requestId;
        mConversationState = conversationData.state;
        mConversationTTRType = conversationData.conversationTTRType;
        mAssignedAgentServerId = conversationData.assignedAgentServerId;
        mStartTs = conversationData.startTs;
        mUnreadMessages = conversationData.unreadMessages;
        mCloseReason = conversationData.closeReason;
        mCloseTime = conversationData.endTs;

        mTTRManager = new TTRManager(mTargetId);
    }

    /**
     * Expects the cursor to be positioned on a conversations row holding every column named here.
     * state is an index into ConversationState.values(), so stored rows depend on the enum's
     * declaration order.
     */
    public Conversation(Cursor c) {
        LPMobileLog.d("AmsConversation", "constructor2");
        mConvServerID = c.getString(c.getColumnIndex("conversationId"));
        mBrandId = c.getString(c.getColumnIndex("brandId"));
        mTargetId = c.getString(c.getColumnIndex("targetId"));
        int stateOrdinal = c.getInt(c.getColumnIndex("state"));
        mConversationState = ConversationState.values()[stateOrdinal];
        mRequestId = c.getLong(c.getColumnIndex("request_id"));
        mLastServerSequence = c.getInt(c.getColumnIndex("last_server_sequence"));
        mAssignedAgentServerId = c.getString(c.getColumnIndex("assignedAgentId"));
        int ttrType = c.getInt(c.getColumnIndex("ttr_type"));
        if (ttrType != -1) {
            mConversationTTRType = TTRType.values()[ttrType];
        }
        int csatShownStatus = c.getInt(c.getColumnIndex("showed_csat"));
        // showed_csat is mapped through getShownCsatForValue rather than by ordinal.
        mShowedCSAT = CSAT.CSAT_SHOW_STATUS.getShownCsatForValue(csatShownStatus);

        mCloseTime = c.getLong(c.getColumnIndex("close_time"));
        int closeReasonInt = c.getInt(c.getColumnIndex("close_reason"));
        if (closeReasonInt != -1) {
            mCloseReason = CloseReason.values()[closeReasonInt];
        }
        mUnreadMessages = c.getInt(c.getColumnIndex("unread_msg"));
        mStartTs = c.getLong(c.getColumnIndex("start_time"));
        mUpdateInProgress = c.getInt(c.getColumnIndex("updating_in_progress_semaphore"));

        mTTRManager = new TTRManager(mTargetId);
    }

    public boolean isConversationOpen() {
        return mConversationState == ConversationState.OPEN;
    }

    public String getConversationServerId() {
        return mConvServerID;
    }

    /**
     * Returns the same field as getConversationServerId; setConversationId and setServerId both
     * write it.
     */
    public String getConversationId() {
        return mConvServerID;
    }

    public void setConversationId(String conversationId) {
        mConvServerID = conversationId;
    }

    public String getTargetId() {
        return mTargetId;
    }

    public String getBrandId() {
        return mBrandId;
    }

    protected void setBrandId(String brandId) {
        mBrandId = brandId;
    }

    protected void setServerId(String convServerId) {
        mConvServerID = convServerId;
    }

    public ConversationState getState() {
        return mConversationState;
    }

    public void setState(ConversationState conversationState) {
        mConversationState = conversationState;
    }

    public long getRequestId() {
        return mRequestId;
    }

    public void setRequestId(long requestId) {
        mRequestId = requestId;
    }

    public String getAssignedAgentServerId() {
        return mAssignedAgentServerId;
    }

    protected void setAssignedAgentServerId(String assignedAgentServerId) {
        mAssignedAgentServerId = assignedAgentServerId;
    }

    public int getLastServerSequence() {
        return mLastServerSequence;
    }

    /**
     * Example: with the sequence at 5, a call with 3 or 5 leaves it at 5 and a call with 7 stores
     * 7. The initial -1 lets a first value of 0 or more through.
     */
    protected void setLastServerSequence(int seq) {
        // Server sequence numbers can only increase
        if (seq > mLastServerSequence) {
            mLastServerSequence = seq;
        }
    }

    public TTRType getConversationTTRType() {
        return mConversationTTRType;
    }

    public void setConversationTTRType(TTRType ttrType) {
        LPMobileLog.d(TAG, "Setting conversation ttr type: " + ttrType);
        mConversationTTRType = ttrType;
    }

    protected TTRManager getTTRManager() {
        return mTTRManager;
    }

    /**
     * Returns the stored show-status enum, not a boolean, and logs it on each call.
     */
    public CSAT.CSAT_SHOW_STATUS isShowedCSAT() {
        LPMobileLog.d(TAG, "isShowedCSAT:" + mShowedCSAT);
        return mShowedCSAT;
    }

    protected void setShowedCSAT(CSAT.CSAT_SHOW_STATUS showedCsatStatus) {
        LPMobileLog.d(TAG, "setShowedCSAT:" + showedCsatStatus);
        mShowedCSAT = showedCsatStatus;
    }

    public CloseReason getCloseReason() {
        return mCloseReason;
    }

    public void setCloseReason(CloseReason closeReason) {
        mCloseReason = closeReason;
    }

    public long getCloseTime() {
        return mCloseTime;
    }

    public void setCloseTime(long closeTime) {
        this.mCloseTime = closeTime;
    }

    public long getStartTs() {
        return mStartTs;
    }

    public int getUnreadMessages() {
        return mUnreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        mUnreadMessages = unreadMessages;
    }

    public void setStartTs(long startTs) {
        mStartTs = startTs;
    }

    public int getUpdateInProgress() {
        return mUpdateInProgress;
    }

    public void setUpdateInProgress(int updateInProgress) {
        this.mUpdateInProgress = updateInProgress;
    }

    /**
     * Returns the same mutable instance every time, so a change made by one caller is seen by
     * every holder of this Conversation.
     */
    public PendingConversationData getPendingData() {
        return mPendingConversationData;
    }
}
