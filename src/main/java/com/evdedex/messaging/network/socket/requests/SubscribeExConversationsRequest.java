/*
 * Subscribes to conversation updates for one brand, either for a consumer or for a set of agents,
 * filtered by last-updated times, conversation states and a maximum ETTR. The constructors and
 * chained setters fill the fields that getData packs into a SubscribeExConversations payload with
 * the request id. The handler parses "cqm.SubscribeExConversationsResponse" and, when the body
 * carries a subscription id, stores it on the ConnectionsController for the brand and flags that
 * the next notification is the first after subscribing. An empty or missing id is only logged.
 */
package com.evdedex.messaging.network.socket.requests;

import android.text.TextUtils;

import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.SubscribeExConversations;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.messaging.controller.ConnectionsController;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeExConversationsRequest extends BaseAMSSocketRequest<SubscribeExConversations.Response, SubscribeExConversationsRequest> {

    public static final String TAG = SubscribeExConversationsRequest.class.getSimpleName();
    private ConnectionsController mConnectionController;

    /**
     * For consumer
     * @param connectionsController
     * @param minLastUpdatedTime - time to bring conversations updated AFTER this param
     * @param brandId - BrandId (accountId) of the subscription
     * @param AMSUrl - AMS Connection URL (Per brand)
     * @param consumerTargetId - the consumer id of the subscription
     */
    public SubscribeExConversationsRequest(ConnectionsController connectionsController, long minLastUpdatedTime, String brandId, String AMSUrl, String consumerTargetId) {
        // Field initializers run before this body even though they appear later, so the -1 default
        // of minLastUpdatedTime is overwritten here, while agentIds keeps its single empty-string
        // default on this path.
        super(AMSUrl);
        mConnectionController = connectionsController;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.brandId = brandId;
        consumerId = consumerTargetId;
    }

    /**
     * For agent
     * @param connectionsController
     * @param minLastUpdatedTime - time to bring conversations updated AFTER this param
     * @param brandId - BrandId (accountId) of the subscription
     * @param AMSUrl - AMS Connection URL (Per brand)
     */
    public SubscribeExConversationsRequest(ConnectionsController connectionsController, long minLastUpdatedTime, String brandId, String AMSUrl, String[] agentIds) {
        // consumerId stays null on this path, and the given agentIds replace the default array.
        super(AMSUrl);
        mConnectionController = connectionsController;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.brandId = brandId;
        this.agentIds = agentIds;
    }

    /**
     * Both time bounds default to -1; each constructor overwrites the min bound, and only
     * setMaxLastUpdatedTime changes the max bound.
     */
    private long maxLastUpdatedTime = -1;
    private long minLastUpdatedTime = -1;
    private String[] agentIds = {""};
    private String brandId;
    private String consumerId;
    private int maxETTR = 0;    // no ETTR
    /**
     * By default asks for open, closed and locked conversations, sent as their enum names;
     * setConvState replaces the whole array.
     */
    private String[] convState = {ConversationState.OPEN.name(), ConversationState.CLOSE.name(),ConversationState.LOCKED.name()};

    public SubscribeExConversationsRequest setMaxLastUpdatedTime(long maxLastUpdatedTime) {
        this.maxLastUpdatedTime = maxLastUpdatedTime;
        return this;
    }

    public SubscribeExConversationsRequest setAgentIds(String[] agentIds) {
        this.agentIds = agentIds;
        return this;
    }

    public SubscribeExConversationsRequest setMaxETTR(int maxETTR) {
        this.maxETTR = maxETTR;
        return this;
    }

    public SubscribeExConversationsRequest setConvState(String[] convState) {
        this.convState = convState;
        return this;
    }

    @Override
    protected String getData() {
        // Fields are read at call time, so setters must run before serialization; a null
        // consumerId or agentIds is passed on as is.
        SubscribeExConversations subscribeConversations = new SubscribeExConversations(consumerId, maxLastUpdatedTime, minLastUpdatedTime, agentIds, brandId, maxETTR, convState);
        return subscribeConversations.toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return TAG;
    }

    @Override
    protected BaseResponseHandler<SubscribeExConversations.Response, SubscribeExConversationsRequest> getResponseHandler() {
        return new BaseResponseHandler<SubscribeExConversations.Response, SubscribeExConversationsRequest>() {
            public String getAPIResponseType() {
                return "cqm.SubscribeExConversationsResponse";
            }

            @Override
            protected SubscribeExConversations.Response parse(JSONObject data) throws JSONException {
                return new SubscribeExConversations.Response(data);
            }

            @Override
            protected boolean handle(SubscribeExConversations.Response responseData) {
                // The cast assumes getBody returns the nested Body type for this response; any
                // other type throws ClassCastException.
                SubscribeExConversations.Response.Body body = (SubscribeExConversations.Response.Body) responseData.getBody();
                String subscriptionId = body.subscriptionId;
                // TextUtils.isEmpty is true for both null and "", so either case skips saving and
                // this handler leaves the brand's stored subscription unchanged.
                if (TextUtils.isEmpty(subscriptionId)) {
                    LPMobileLog.w(TAG, "No subscription Id! can't get updates!");
                    return true;
                }
                // Save the subscription response
                mConnectionController.setSubscription(brandId, subscriptionId);
                // Both calls are keyed by brandId, the brand this request was built for.
                mConnectionController.setFirstNotificationAfterSubscribe(brandId, true);
                return true;
            }

        };
    }
}
