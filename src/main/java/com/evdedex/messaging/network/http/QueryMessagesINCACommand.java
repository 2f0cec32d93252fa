/*
 * Fetches a conversation's stored message events over HTTP from a service domain looked up per
 * brand, then hands them to the conversations model to save. execute builds an authenticated GET,
 * sends it and flags the conversation as having an update in progress. The asynchronous callback
 * parses the "messageEventRecords" array and saves it. Every completion path, success or failure,
 * clears that flag through onRequestCompleted before reporting to the task callback, if one is
 * set.
 */
package com.evdedex.messaging.network.http;

import android.net.Uri;
import android.text.TextUtils;

import com.evdedex.api.request.QueryMessages;
import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.request.HttpGetRequest;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.BasicQueryMessagesCommand;
import com.evdedex.messaging.model.Conversation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for loading messages from INCA
 */
public class QueryMessagesINCACommand extends BasicQueryMessagesCommand {
    private static final String TAG = "QueryMessagesINCACommand";

    /**
     * Filled in order by the service domain, the brand id and the search segment; the conversation
     * id is not part of the path but goes on as a query parameter.
     */
    private static final String INCA_GET_MESSAGES_URL = "https://%s/messaging_history/api/account/%s/conversations/conversation/content/%s";
    private static final String SEARCH_QUERY = "search";

    private static final int REQUEST_TIMEOUT = 30000;

    public QueryMessagesINCACommand(Messaging controller, String brandId, String targetId, String conversationId, boolean updateUI) {
        super(controller, brandId, targetId, conversationId, updateUI);
    }

    @Override
    public void execute() {
        // The domain is looked up per brand under the "msgHist" key; an empty result skips the
        // request and goes to the else branch.
        String incaDomain = controller.mAccountsController.getServiceUrl(brandID, "msgHist");

        if (!TextUtils.isEmpty(incaDomain)) {
            String historyUrl = String.format(INCA_GET_MESSAGES_URL, incaDomain, brandID, SEARCH_QUERY);
            // For domain d, brand b and conversation c, this yields
            // d/messaging_history/api/account/b/conversations/conversation/content/search with
            // conversationId=c appended as an encoded query parameter.
            Uri uri = Uri.parse(historyUrl).buildUpon()
                    .appendQueryParameter("conversationId", conversationServerId)
                    .build();

            LPMobileLog.d(TAG, "Getting inca messages url " + uri.toString());
            HttpGetRequest httpGetRequest = new HttpGetRequest(uri.toString());
            // The bearer token comes from the brand's account, and the pinning keys limit which
            // server certificates the request accepts.
            httpGetRequest.addHeader("Authorization", "Bearer " + controller.mAccountsController.getAccount(brandID).getToken());
            httpGetRequest.setCertificatePinningKeys(controller.mAccountsController.getCertificatePinningKeys(brandID));
            httpGetRequest.setTimeout(REQUEST_TIMEOUT);
            // The callback runs after the request finishes, so every branch inside it has to end
            // in one of the two completion handlers to release the in-progress flag.
            httpGetRequest.setCallback(new ICallback<String, Exception>() {
                @Override
                public void onSuccess(String res) {
                    LPMobileLog.d(TAG, "onSuccess with INCA history response details " + res);
                    // An empty body fails like an error, clearing the in-progress mark.
                    if (TextUtils.isEmpty(res)) {
                        onHandleResponseCompletedFailed();
                        return;
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(res);
                        // optJSONArray returns null instead of throwing when the key is absent, so
                        // a missing array does not reach the catch and is passed on as null.
                        JSONArray array = jsonObject.optJSONArray("messageEventRecords");

                        QueryMessages.Response response = new QueryMessages.Response(array);
                        ArrayList<ContentEventNotification> messagesResult = response.getBody();

                        // Success is not reported here; it waits for the save callback in
                        // saveMessagesResults.
                        saveMessagesResults(messagesResult);

                    } catch (JSONException e) {
                        // A malformed body fails like the onError path.
                        e.printStackTrace();
                        onHandleResponseCompletedFailed();
                    }
                }

                @Override
                public void onError(Exception exception) {
                    LPMobileLog.e(TAG, "Exception " + exception.getMessage());
                    onHandleResponseCompletedFailed();
                }
            });

            HttpHandler.execute(httpGetRequest);

            // Marks this conversation as having an update in progress. This happens after the
            // request is handed off, and only when a request was actually built; a missing service
            // domain sends nothing and marks nothing, and the task fails.
            onRequestSent();
        } else if (mResponseCallBack != null) {
            // Uses its own message, distinct from the one used when a sent request fails, so
            // callers can tell the two cases apart.
            mResponseCallBack.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("No history service domain"));
        }
    }

    /**
     * Passes true and the caller's updateUI flag to the save; the returned conversation is
     * ignored, and only whether the save succeeded decides which handler runs.
     */
    private void saveMessagesResults(ArrayList<ContentEventNotification> messagesResult) {
        controller.amsConversations.saveMessagesResult(conversationServerId,
                messagesResult, true, updateUI, new ICallback<Conversation, Exception>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        onHandleResponseCompletedSuccessfully();
                    }

                    @Override
                    public void onError(Exception exception) {
                        onHandleResponseCompletedFailed();
                    }
                });
    }

    /**
     * An empty server id is neither added here nor removed in onRequestCompleted, so adding and
     * removing stay paired for the same conversation.
     */
    private void onRequestSent() {
        if (!TextUtils.isEmpty(conversationServerId)) {
            controller.amsConversations.addUpdateRequestInProgress(conversationServerId);
        }
    }

    private void onRequestCompleted() {
        if (!TextUtils.isEmpty(conversationServerId)) {
            controller.amsConversations.removeUpdateRequestInProgress(conversationServerId);
        }
    }

    /**
     * This method is called when querying or saving the messages fails
     */
    private void onHandleResponseCompletedFailed() {
        // Clearing the flag first means the conversation is no longer marked by the time the
        // caller hears of the failure.
        onRequestCompleted();

        if (mResponseCallBack != null) {
            mResponseCallBack.onTaskError(SocketTaskType.QUERY_MESSAGES, new Exception("unexpected QueryMessages"));
        }
    }

    /**
     * This method is called when there are no errors
     */
    private void onHandleResponseCompletedSuccessfully() {
        // As with failure, the flag is cleared before the caller is told of success.
        onRequestCompleted();

        if (mResponseCallBack != null) {
            mResponseCallBack.onTaskSuccess();
        }
    }
}
