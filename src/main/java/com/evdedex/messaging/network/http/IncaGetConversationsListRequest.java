/*
 * Builds one GET request for the brand's conversation-history search, authorised with the brand
 * account's bearer token and its pinned certificate keys, and runs it through HttpHandler. The
 * records array of the response is parsed one entry at a time, so a bad record is logged and
 * skipped, while a body that is not a JSON object fails the whole call. When no history domain is
 * known, the callback gets an error at once and no request is sent.
 */
package com.evdedex.messaging.network.http;

import android.net.Uri;
import android.text.TextUtils;

import com.evdedex.api.exception.BadConversationException;
import com.evdedex.api.response.model.ConversationINCADetails;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.http.HttpHandler;
import com.evdedex.infra.network.http.request.HttpGetRequest;
import com.evdedex.messaging.Messaging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Asks the history service (INCA) for the consumer's conversations that started in a time window,
 * from an offset on; the callback gets them (those that do not parse are left out).
 */
public class IncaGetConversationsListRequest {

    private static final String TAG = "IncaGetConversationsListRequest";

    /**
     * String.format fills this with the history domain first and the brand id second; the query
     * parameters are appended afterwards.
     */
    private static final String INCA_GET_CONVERSATIONS_URL = "https://%s/messaging_history/api/account/%s/conversations/consumer/search";
    /**
     * This is the key of the records array inside the response object.
     */
    private static final String RECORDS = "conversationHistoryRecords";

    /**
     * Milliseconds, as for the history's messages.
     */
    private static final int REQUEST_TIMEOUT = 30000;

    private final Messaging mController;
    private final String mBrandId;
    private final long mStartFrom;
    private final long mStartTo;
    private final int mOffset;
    private final ICallback<ArrayList<ConversationINCADetails>, Exception> mCallback;

    public IncaGetConversationsListRequest(Messaging controller, String brandId, long startFrom, long startTo, int offset,
                                           ICallback<ArrayList<ConversationINCADetails>, Exception> callback) {
        mController = controller;
        mBrandId = brandId;
        mStartFrom = startFrom;
        mStartTo = startTo;
        mOffset = offset;
        mCallback = callback;
    }

    public void execute() {
        // The domain is looked up under the "msgHist" service key, and a null or empty result ends
        // the call with onError.
        String incaDomain = mController.mAccountsController.getServiceUrl(mBrandId, "msgHist");
        if (TextUtils.isEmpty(incaDomain)) {
            mCallback.onError(new Exception("No history service domain for brand " + mBrandId));
            return;
        }
        // For example, startFrom 1000, startTo 2000 and offset 0 give a URL ending in
        // search?startFrom=1000&startTo=2000&offset=0.
        Uri uri = Uri.parse(String.format(INCA_GET_CONVERSATIONS_URL, incaDomain, mBrandId)).buildUpon()
                .appendQueryParameter("startFrom", String.valueOf(mStartFrom))
                .appendQueryParameter("startTo", String.valueOf(mStartTo))
                .appendQueryParameter("offset", String.valueOf(mOffset))
                .build();
        LPMobileLog.d(TAG, "Getting inca conversations url " + uri);
        HttpGetRequest request = new HttpGetRequest(uri.toString());
        // The token is read once, here, while the request is built.
        request.addHeader("Authorization", "Bearer " + mController.mAccountsController.getAccount(mBrandId).getToken());
        request.setCertificatePinningKeys(mController.mAccountsController.getCertificatePinningKeys(mBrandId));
        request.setTimeout(REQUEST_TIMEOUT);
        request.setCallback(new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                ArrayList<ConversationINCADetails> conversations = new ArrayList<>();
                try {
                    // An empty body, or an object without the records key (optJSONArray then
                    // returns null), ends in onSuccess with an empty list; only a body that is not
                    // a JSON object reaches the outer catch.
                    JSONArray records = TextUtils.isEmpty(response) ? null : new JSONObject(response).optJSONArray(RECORDS);
                    for (int i = 0; records != null && i < records.length(); i++) {
                        try {
                            // Each record is parsed on its own, so one that throws is dropped and
                            // the rest still arrive; for example, 5 records with one bad record
                            // give a list of 4.
                            conversations.add(new ConversationINCADetails(records.getJSONObject(i)));
                        } catch (BadConversationException | JSONException e) {
                            LPMobileLog.w(TAG, "Skipping a conversation that does not parse: " + e.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    mCallback.onError(e);
                    // This return keeps onSuccess from also running, so the caller gets exactly
                    // one outcome.
                    return;
                }
                mCallback.onSuccess(conversations);
            }

            @Override
            public void onError(Exception exception) {
                // Failures reported by the request are passed to the caller unchanged.
                mCallback.onError(exception);
            }
        });
        // execute only hands the request to HttpHandler; the result arrives through the callback
        // set above.
        HttpHandler.execute(request);
    }
}
