package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONObject;

/**
 * Bodies of the messaging service's generic replies.
 */
public class ReqBody {

    /**
     * A reply whose body is read as text: the status code, and the body as the server sent it.
     */
    public static class StringResp extends AbstractResponse<String> {

        private final String body;

        /**
         * A null frame gives code 0 and an empty body.
         */
        public StringResp(JSONObject json) {
            super(json != null ? json : new JSONObject());
            // Any kind of body is kept as text: an object {"a":1} gives its JSON text, a missing
            // key gives "", and a JSON null gives "null".
            Object value = json != null ? json.opt(BODY) : null;
            body = value != null ? value.toString() : "";
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return body;
        }
    }
}
