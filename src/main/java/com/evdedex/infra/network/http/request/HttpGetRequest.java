/*
 * A request with no body. getBody must return null, because OkHttp rejects a GET that carries a
 * body.
 */
package com.evdedex.infra.network.http.request;

import com.evdedex.infra.otel.LPTraceType;

import okhttp3.RequestBody;

/**
 * An HTTP GET.
 */
public class HttpGetRequest extends HttpRequest {

    public HttpGetRequest(String url) {
        super(url, null);
    }

    public HttpGetRequest(String url, LPTraceType traceType) {
        super(url, traceType);
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public RequestBody getBody() {
        return null;
    }
}
