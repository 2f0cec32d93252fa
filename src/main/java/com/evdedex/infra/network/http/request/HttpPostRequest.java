/*
 * A POST whose body is the stored JSON text, sent as UTF-8 application/json. getBody builds a
 * fresh body from the string on each call, so the request can be built more than once.
 */
package com.evdedex.infra.network.http.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * An HTTP POST with a JSON body.
 */
public class HttpPostRequest extends HttpRequest {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String mJsonBody;

    public HttpPostRequest(String url, String jsonBody) {
        super(url, null);
        mJsonBody = jsonBody;
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public RequestBody getBody() {
        return RequestBody.create(mJsonBody, JSON);
    }
}
