package com.evdedex.messaging.commands;

import android.text.TextUtils;

import com.evdedex.api.request.SubscribeMessagingEvents;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.ResponseCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest;

/**
 * Fetches a conversation's messages from the messaging service (UMS) over the brand's socket: it
 * subscribes to the conversation's messaging events from the sequence after the last one stored.
 * The service answers the subscription and then pushes the events from that sequence on, which
 * {@code MessagingEventNotificationHandler} stores; the callback hears the service's answer.
 */
public class QueryMessagesUMSCommand extends BasicQueryMessagesCommand {

    private static final String TAG = "QueryMessagesUMSCommand";

    private final int mLastServerSequence;

    public QueryMessagesUMSCommand(Messaging controller, String brandId, String targetId, String conversationId,
                                   int lastServerSequence, boolean updateUI) {
        super(controller, brandId, targetId, conversationId, updateUI);
        mLastServerSequence = lastServerSequence;
    }

    @Override
    public void execute() {
        String socketUrl = controller.mAccountsController.getConnectionUrl(brandID);
        // Without a socket URL or a conversation id there is nothing to subscribe to, so the
        // callback hears a failure and no request is sent.
        if (TextUtils.isEmpty(socketUrl) || TextUtils.isEmpty(conversationServerId)) {
            onFailed(new Exception("No socket or conversation to query messages of " + conversationServerId));
            return;
        }
        // -1 (nothing stored yet) asks from sequence 0.
        int fromSeq = mLastServerSequence + 1;
        LPMobileLog.d(TAG, "Querying messages of conversation " + conversationServerId + " from sequence " + fromSeq);
        // With 41 as the last stored sequence, the subscription starts at 42, so no stored event
        // is fetched again.
        SubscribeMessagingEventsRequest request = new SubscribeMessagingEventsRequest(socketUrl, conversationServerId, fromSeq);
        request.addCallback(new ResponseCallback<SubscribeMessagingEvents.Response>() {
            @Override
            public void onSuccess(SubscribeMessagingEvents.Response data) {
                // Codes above 201 are refusals, as the subscription's own handler reads them.
                if (data != null && data.code < 202) {
                    // Success means only that the subscription was accepted; the messages
                    // themselves arrive afterwards as pushed events.
                    if (mResponseCallBack != null) {
                        mResponseCallBack.onTaskSuccess();
                    }
                } else {
                    // A null answer counts as a refusal and is reported with a null code.
                    onFailed(new Exception("QueryMessages refused: " + (data == null ? null : data.code)));
                }
            }

            @Override
            public void onError() {
                onFailed(new Exception("No answer to QueryMessages of " + conversationServerId));
            }
        });
        // The callback is added before sending, so an answer cannot come back with nothing
        // listening.
        SocketManager.getInstance().send(request);
    }

    /**
     * Every failure path logs a warning and, when a callback is set, reports QUERY_MESSAGES with
     * the exception.
     */
    private void onFailed(Exception exception) {
        LPMobileLog.w(TAG, exception.getMessage());
        if (mResponseCallBack != null) {
            mResponseCallBack.onTaskError(SocketTaskType.QUERY_MESSAGES, exception);
        }
    }
}
