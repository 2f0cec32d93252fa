package com.evdedex.api.request;

import com.evdedex.api.exception.BadMessageException;
import com.evdedex.api.response.events.ContentEventNotification;
import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The messages of a conversation, as a history lookup returns them.
 */
public class QueryMessages {

    public static class Response {

        private static final String TAG = "QueryMessages";

        /**
         * Messages keep the order of the array; a skipped entry leaves no gap.
         */
        private final ArrayList<ContentEventNotification> body = new ArrayList<>();

        /**
         * Each entry is a message event; one that does not parse is skipped. A null array gives no
         * messages.
         */
        public Response(JSONArray messages) throws JSONException {
            if (messages == null) {
                return;
            }
            for (int i = 0; i < messages.length(); i++) {
                try {
                    // getJSONObject throws JSONException for an entry that is not an object. That
                    // is not caught, so it fails the whole response, unlike a BadMessageException.
                    body.add(new ContentEventNotification(messages.getJSONObject(i)));
                } catch (BadMessageException e) {
                    LPMobileLog.w(TAG, "Bad message: " + e.getMessage());
                }
            }
        }

        public ArrayList<ContentEventNotification> getBody() {
            return body;
        }
    }
}
