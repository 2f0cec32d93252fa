/*
 * Carries a conversation's fields as public values between server responses and the Conversation
 * model. The first three constructors fill it from a UMS query result, from INCA conversation
 * details, or from an existing Conversation, and source records which of the two server sources
 * was used. Both server constructors use the brand id as the target id and take the consumer,
 * assigned agent and agent list from the participants. Instances sort by start time, newest first.
 */
package com.evdedex.messaging.model;

import com.evdedex.api.response.model.ConversationINCADetails;
import com.evdedex.api.response.model.DialogData;
import com.evdedex.api.response.model.Participants;
import com.evdedex.api.response.model.Result;
import com.evdedex.api.response.types.CSAT;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.commands.tasks.FetchConversationManager;

public class ConversationData implements Comparable {
    public String conversationId;
    public String brandId;
    public String targetId;
    public String consumerId;
    public ConversationState state;
    public TTRType conversationTTRType;
    public String assignedAgentServerId;
    public long requestId;
    public Participants participants;
    public String[] allAgents;
    public CSAT csat;
    public CloseReason closeReason;
    public long endTs;
    public long startTs;
    public long ttrValue;
    public long manualTTR;
    public int unreadMessages;
    public TTRType delayType;
    public long delayTillWhen;
    public FetchConversationManager.DATA_SOURCE source;
    public DialogData[] dialogs;


    /**
     * Reads everything from res.conversationDetails. unreadMessages stays 0, and without a delay
     * block delayType stays null and delayTillWhen stays 0, whereas the INCA constructor sets -1.
     */
    public ConversationData(ConversationState state, Result res, String brandId) {
        conversationId = res.convId;
        this.brandId = brandId;
        targetId = brandId;
        consumerId = this.getConsumerId(res.conversationDetails.participants);
        // With no ttr block the type is NORMAL and the TTR value unknown (-1).
        conversationTTRType = res.conversationDetails.ttr != null ? TTRType.valueOf(res.conversationDetails.ttr.ttrType) : TTRType.NORMAL;
        this.state = state;
        assignedAgentServerId = getAssignedAgentId(res.conversationDetails.participants);
        participants = res.conversationDetails.participants;
        allAgents = getAllAgentParticipants(res.conversationDetails.participants);
        requestId = -1;
        csat = res.conversationDetails.csat;
        closeReason = res.conversationDetails.closeReason;
        endTs = res.conversationDetails.endTs;
        startTs = res.conversationDetails.startTs;
        // The ttr value is multiplied by 1000, so 3600 becomes 3600000.
        ttrValue = res.conversationDetails.ttr != null ? (res.conversationDetails.ttr.value) * 1000 : -1;
        manualTTR = res.conversationDetails.manualETTR;
        if (res.conversationDetails.delay != null) {
            delayType = TTRType.valueOf(res.conversationDetails.delay.type);
            delayTillWhen = res.conversationDetails.delay.tillWhen;
        }
        source = FetchConversationManager.DATA_SOURCE.UMS;
    }



    /**
     * INCA details carry no TTR or delay, so conversationTTRType and delayType are null and
     * delayTillWhen is -1. This is the only constructor that keeps the dialogs.
     */
    public ConversationData(ConversationINCADetails res, String brandId) {
        conversationId = res.conversationId;
        this.brandId = brandId;
        targetId = brandId;
        consumerId = this.getConsumerId(res.participants);
        conversationTTRType = null;
        this.state = res.state;
        assignedAgentServerId = getAssignedAgentId(res.participants);
        participants = res.participants;
        allAgents = getAllAgentParticipants(res.participants);
        requestId = -1;
        csat = res.csat;
        closeReason = res.closeReason;
        endTs = res.endTs;
        startTs = res.startTs;
        delayType = null;
        delayTillWhen = -1;
        unreadMessages = 0;
        source = FetchConversationManager.DATA_SOURCE.INCA;
        dialogs = res.dialogs;

    }

    /**
     * Copies only the id, target, state, assigned agent, close reason and close time. The TTR type
     * is set to NORMAL and requestId to -1 rather than copied, and source, startTs and the
     * participant fields stay unset.
     */
    public ConversationData(String brandId, Conversation conversation) {
        this.conversationId = conversation.getConversationServerId();
        this.brandId = brandId;
        this.targetId = conversation.getTargetId();
        this.conversationTTRType = TTRType.NORMAL;
        this.state = conversation.getState();
        this.assignedAgentServerId = conversation.getAssignedAgentServerId();
        this.requestId = -1;
        this.closeReason = conversation.getCloseReason();
        this.endTs = conversation.getCloseTime();
    }

    /**
     * Sorts by startTs descending by returning only the sign of the difference. For example, this
     * at 200 against another at 100 gives -1, so this one sorts first. The argument is cast to
     * ConversationData.
     */
    @Override
    public int compareTo(Object another) {
        long timeDiff = startTs - ((ConversationData)another).startTs;
        if (timeDiff < 0) {
            return 1;
        } else if (timeDiff > 0){
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the first CONSUMER entry, or an empty string after logging an error when the array
     * is null or empty.
     */
    private String getConsumerId (Participants participants) {

        final String[] consumers = participants.CONSUMER;
        if(consumers != null && consumers.length > 0) {
            return consumers[0];
        } else {
            LPMobileLog.e(AmsConnection.TAG, "Failed to retrieve the consumer id fo conversation: " + participants);
            return "";
        }

    }

    public String getAssignedAgentId() {
        return assignedAgentServerId;
    }

    /**
     * Returns the first ASSIGNED_AGENT entry, or an empty string when participants is null or the
     * array is empty.
     */
    protected String getAssignedAgentId(Participants participants) {
        String agentOriginatorId = "";
        if (participants != null && participants.ASSIGNED_AGENT.length > 0) {
            agentOriginatorId = participants.ASSIGNED_AGENT[0];
        }
        return agentOriginatorId;
    }

   /**
    * Returns the ALL_AGENTS array itself, or null when participants is null.
    */
   protected String[] getAllAgentParticipants(Participants participants) {
        if (participants != null) {
            return participants.ALL_AGENTS;
        } else {
            return null;
        }
    }

    /**
     * Leaves every field at its Java default, including a null source.
     */
    public ConversationData() { }
}
