/*
 * Builds the cm.ConsumerRequestConversation socket request for one brand and handles its reply.
 * getData writes a body that holds only the brand id, tagged with this request's id. The response
 * handler matches cm.RequestConversationResponse, turns it into a Response and passes it to
 * handle. On an accepted reply, handle looks for a local conversation stored under the temporary
 * conversation id. If it finds one, it writes an OPEN record with the server's id and then drops
 * the temporary id's mapping. The controller, target, brand and temporary ids are fixed at
 * construction and read by both the request and its handler.
 */
package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.AbstractRequest;
import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.TTRType;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.model.ConversationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the messaging service for a new conversation of the brand (cm.ConsumerRequestConversation).
 * The conversation is known locally under the temporary ids until the reply carries the ids the
 * server gave it; a conversation kept under the temporary id then takes the server's id.
 */
public class NewConversationRequest extends BaseAMSSocketRequest<NewConversationRequest.Response, NewConversationRequest> {

    private static final String TAG = NewConversationRequest.class.getSimpleName();
    public static final String CONSUMER_REQUEST_CONVERSATION_TYPE = "cm.ConsumerRequestConversation";

    private final Messaging mController;
    private final String mTargetId;
    private final String mBrandId;
    private final String mTempConversationId;
    private final String mTempDialogId;

    public NewConversationRequest(Messaging controller, String targetId, String brandId, String tempConversationId, String tempDialogId) {
        // The brand's connection URL is looked up once, here, and handed to the base request; a
        // later change of that URL does not reach this instance.
        super(controller.mAccountsController.getConnectionUrl(brandId));
        mController = controller;
        mTargetId = targetId;
        mBrandId = brandId;
        mTempConversationId = tempConversationId;
        mTempDialogId = tempDialogId;
    }

    public String getTempConversationId() {
        return mTempConversationId;
    }

    public String getTempDialogId() {
        return mTempDialogId;
    }

    @Override
    protected String getData() {
        // The request id passed to toJsonString is the same one handle later stores in
        // ConversationData.requestId, which ties the stored record to this request.
        return new AbstractRequest() {
            @Override
            protected String getMessageType() {
                return CONSUMER_REQUEST_CONVERSATION_TYPE;
            }

            @Override
            protected void toJson(JSONObject jsonObject) throws JSONException {
                // The body object is inherited from AbstractRequest rather than declared here;
                // only the brand id is put into it before it is attached under BODY.
                body.put("brandId", mBrandId);
                jsonObject.put(BODY, body);
            }
        }.toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<Response, NewConversationRequest> getResponseHandler() {
        return new BaseResponseHandler<Response, NewConversationRequest>() {

            @Override
            public String getAPIResponseType() {
                // Only replies of this type reach parse and handle through this handler.
                return "cm.RequestConversationResponse";
            }

            @Override
            protected Response parse(JSONObject data) throws JSONException {
                return new Response(data);
            }

            @Override
            protected boolean handle(Response response) {
                // Codes 200 and 201 pass, anything above 201 is refused, and a missing id is
                // refused whatever the code. For example, a 400 reply with a text body fails on
                // both counts, because Response leaves conversationId null when the body is not an
                // object.
                if (response.code > 201 || response.conversationId == null) {
                    LPMobileLog.w(TAG, "New conversation refused, code " + response.code);
                    return false;
                }
                LPMobileLog.i(TAG, "New conversation " + response.conversationId + " (temp " + mTempConversationId + ")");
                // With no conversation store, or no conversation under the temporary id, nothing
                // is written locally, yet the reply still counts as handled and true is returned.
                if (mController.amsConversations != null
                        && mController.amsConversations.getConversationFromServerIdMap(mTempConversationId) != null) {
                    // The record starts OPEN with NORMAL TTR and an empty assigned-agent id; only
                    // the target, brand, server conversation id and request id come from this
                    // request and its reply.
                    ConversationData data = new ConversationData();
                    data.targetId = mTargetId;
                    data.brandId = mBrandId;
                    data.conversationId = response.conversationId;
                    data.state = ConversationState.OPEN;
                    data.conversationTTRType = TTRType.NORMAL;
                    data.assignedAgentServerId = "";
                    data.requestId = getRequestId();
                    // Both calls are keyed by the temporary id; the update is executed before the
                    // delete is created and executed.
                    mController.amsConversations.updateCurrentConversationServerID(mTempConversationId, data).execute();
                    mController.amsConversations.deleteTempConversationServerID(mTempConversationId).execute();
                }
                return true;
            }
        };
    }

    /**
     * The reply: {"code", "body": {"conversationId", "dialogId"}}; a refusal has a text body and no ids.
     */
    public static class Response extends AbstractResponse<Response> {

        public final String conversationId;
        public final String dialogId;

        public Response(JSONObject jsonObject) {
            super(jsonObject);
            // optJSONObject gives null when "body" is missing or is not an object, for example a
            // refusal's text. In that case both ids stay null instead of throwing.
            JSONObject body = jsonObject.optJSONObject(BODY);
            // Passing null as the fallback makes a missing key null rather than an empty string,
            // which is what handle tests for.
            conversationId = body == null ? null : body.optString("conversationId", null);
            dialogId = body == null ? null : body.optString("dialogId", null);
        }

        @Override
        public Response getBody() {
            return this;
        }
    }
}
