/*
 * Sends each HttpRequest asynchronously through OkHttp, deriving a client per request from one
 * shared base client so that timeout, pins and cache apply only to that call. execute builds the
 * client and the request first. A malformed URL, pin or method/body pairing is reported to onError
 * on the calling thread, while later outcomes arrive on OkHttp's worker threads. The response body
 * is read and closed before the callback runs. With no callback, results are only logged.
 */
package com.evdedex.infra.network.http;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.network.http.request.HttpRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Runs HTTP requests in the background: a 2xx response's body goes to the request's callback
 * onSuccess; any other status ({@link HttpException}), a network failure, or a certificate that
 * does not match the request's pins (an SSLPeerUnverifiedException) goes to onError.
 */
public class HttpHandler {

    private static final String TAG = "HttpHandler";

    /**
     * newBuilder copies this client's settings and shares its connection pool and dispatcher, so
     * building a client per request stays cheap.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A response whose status is not 2xx.
     */
    public static class HttpException extends Exception {

        public final int code;
        public final String body;
        /** the Retry-After header, or null */
        public final String retryAfter;

        public HttpException(int code, String body, String retryAfter) {
            super("HTTP " + code + ": " + body);
            this.code = code;
            this.body = body;
            this.retryAfter = retryAfter;
        }
    }

    public static void execute(HttpRequest request) {
        final ICallback<String, Exception> callback = request.getCallback();
        // Log label; e.g. a GET without a trace type logs as "GET".
        final String name = request.getTraceType() != null ? request.getTraceType().name() : request.getMethod();
        Call call;
        // Building the client and the request can throw IllegalArgumentException (bad URL, a pin
        // not in "sha256/..." form, a GET with a body); catching it here lets the callback still
        // hear of the failure.
        try {
            call = client(request).newCall(build(request));
        } catch (IllegalArgumentException e) {
            LPLog.w(TAG, name + ": bad request " + e.getMessage());
            if (callback != null) {
                callback.onError(e);
            }
            return;
        }
        // The URL is masked because it can carry account identifiers, such as the brand id in
        // LPTag lookups.
        LPLog.d(TAG, name + ": " + request.getMethod() + " " + LPLog.mask(request.getUrl()));
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LPLog.w(TAG, name + " failed: " + e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                // try-with-resources closes the body and frees the connection even when reading
                // fails; a response without a body is treated as "".
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody != null ? responseBody.string() : "";
                } catch (IOException e) {
                    // A failure while reading the body is reported as an IOException through
                    // onFailure, not as an HttpException.
                    onFailure(call, e);
                    return;
                }
                LPLog.d(TAG, name + ": HTTP " + response.code());
                if (callback == null) {
                    return;
                }
                // isSuccessful means 200 to 299; e.g. a 304 or 404 becomes an HttpException
                // carrying the body text and any Retry-After header.
                if (response.isSuccessful()) {
                    callback.onSuccess(body);
                } else {
                    callback.onError(new HttpException(response.code(), body, response.header("Retry-After")));
                }
            }
        });
    }

    private static OkHttpClient client(HttpRequest request) {
        OkHttpClient.Builder builder = CLIENT.newBuilder();
        // Zero or negative keeps the base client's defaults; e.g. 30000 caps the whole call, from
        // DNS to the end of the body, at 30 s.
        if (request.getTimeout() > 0) {
            builder.callTimeout(request.getTimeout(), TimeUnit.MILLISECONDS);
        }
        List<String> pins = request.getCertificatePinningKeys();
        if (pins != null && !pins.isEmpty()) {
            // Every pin in the list is attached to the exact host of this URL.
            String host = HttpUrl.get(request.getUrl()).host();
            CertificatePinner.Builder pinner = new CertificatePinner.Builder();
            for (String pin : pins) {
                pinner.add(host, pin);
            }
            builder.certificatePinner(pinner.build());
        }
        if (request.getCache() != null) {
            builder.cache(request.getCache());
        }
        return builder.build();
    }

    private static Request build(HttpRequest request) {
        Request.Builder builder = new Request.Builder().url(request.getUrl());
        // header replaces any earlier value with the same name; map keys are already unique.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder.method(request.getMethod(), request.getBody()).build();
    }
}
