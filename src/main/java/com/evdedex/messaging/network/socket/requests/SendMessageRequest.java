/*
 * Sends one message as a publish event over the brand's socket connection and applies the server's
 * reply. The constructors and setters fill the fields that getData serializes together with the
 * request id. When a response of type "ms.PublishEventResponse" arrives, the handler writes the
 * server-assigned sequence into the message and conversation stores held by the Messaging
 * controller, drops the request from the message timeout queue and shows the TTR indication. If
 * the socket closes first, giveUp runs instead and also removes the timeout entry.
 */
package com.evdedex.messaging.network.socket.requests;

import androidx.annotation.Nullable;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.request.message.PublishMessage;
import com.evdedex.api.request.message.TextPublishMessage;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.ConversationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageRequest extends BaseAMSSocketRequest<PublishEvent.Response, SendMessageRequest> {

    private static final String TAG = SendMessageRequest.class.getSimpleName();
    private final String mTargetId;
    private final String mBrandId;
    private final String mEventId;
    private String mConversationId;
    /**
     * Supplies the accounts, messages and conversations state that the constructors read and the
     * response handler updates.
     */
    private Messaging mController;
    protected PublishMessage mMessage;
    /**
     * Never reassigned in this class, so every request built here publishes a content event.
     */
    private PublishEvent.Type mType = PublishEvent.Type.ContentEvent;
    /**
     * Defaults to plain text; only the second constructor and setContentType change it.
     */
    private ContentType mContentType = ContentType.text_plain;
    private DeliveryStatusUpdateInfo mInfo;

    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId, String message) {
        // The connection URL is looked up per brand inside the super call, before any field is
        // set, so controller and its accounts controller must be non-null here.
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = conversationId;
        mMessage = new TextPublishMessage(message);
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
    }

    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId, String message, ContentType contentType) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = conversationId;
        mMessage = new TextPublishMessage(message);
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
        mContentType = contentType;
    }

    /**
     * Leaves mMessage null, so setMessageContent must run before getData builds the payload.
     */
    public SendMessageRequest(Messaging controller, String eventId, String targetId, String brandId, String conversationId) {
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mConversationId = conversationId;
        mTargetId = targetId;
        mBrandId = brandId;
        mEventId = eventId;
    }

    public void setMessageContent(String msg) {
        mMessage = new TextPublishMessage(msg);
    }

    /**
     * This setter and those below return this so calls can be chained before the request is sent.
     */
    public SendMessageRequest setConversationId(String conversationId){
        mConversationId = conversationId;
        return this;
    }
    
    public SendMessageRequest setContentType(ContentType contentType){
        this.mContentType = contentType;
        return this;
    }

    /**
     * The message's metadata, sent beside its body; null sends none.
     */
    public SendMessageRequest setInfo(@Nullable DeliveryStatusUpdateInfo info){
        mInfo = info;
        return this;
    }

    public String getEventId(){
        return mEventId;
    }


    /**
     * Returns the message data in a JSON string
     */
    protected String getData() {
        // Reads the fields when called, not when built, so setters called after construction but
        // before serialization still take effect.
        return new PublishEvent(mConversationId, mConversationId, mMessage, mType,mContentType,mEventId, mInfo).toJsonString(getRequestId());
    }

    /**
     * Returns the request name
     */
    protected String getRequestName() {
        return TAG;
    }

    protected BaseResponseHandler<PublishEvent.Response, SendMessageRequest> getResponseHandler() {
        return new BaseResponseHandler<PublishEvent.Response, SendMessageRequest>() {

            public String getAPIResponseType() {
                return "ms.PublishEventResponse";
            }

            @Override
            protected PublishEvent.Response parse(JSONObject data) throws JSONException {
                return new PublishEvent.Response(data);
            }

            protected boolean handle(PublishEvent.Response responseData) {
                // The sequence the server gave the published event, for example 42, is stored both
                // on the message with mEventId and as the conversation's last server sequence.
                final int serverSequence = responseData.getBody().sequence;
                LPMobileLog.i(TAG, "Got send message response eventId = " + mEventId + ", with sequence = " + serverSequence);
                // Marks the message as acknowledged for this target and conversation before the
                // conversation's sequence is updated.
                mController.amsMessages.updateOnMessageAck(mTargetId, mConversationId, mEventId, serverSequence);
                mController.amsConversations.updateLastServerSequenceByConvId(mConversationId, serverSequence);

                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId()); // remove from timeout queue

                // Show the time-to-respond indication for this target
                ConversationUtils.showTTR(mController, mTargetId);

                return true;
            }

            @Override
            protected void giveUp() {
                // Runs the base give-up handling first, then logs and clears this request's
                // timeout entry, matching the successful path in handle.
                super.giveUp();
                LPMobileLog.i(TAG, getRequestId() + ": Request lost (socket closed) for send message request.");

                mController.amsMessages.mMessageTimeoutQueue.remove((int) getRequestId()); // remove from timeout queue
            }


        };
    }
}
