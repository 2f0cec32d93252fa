package com.evdedex.infra.network.http.request;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.otel.LPTraceType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.RequestBody;

/**
 * One HTTP request run by HttpHandler: URL, headers, timeout,
 * the certificate pins its host must match, and the callback that gets the response body.
 */
public abstract class HttpRequest {

    private final String mUrl;
    private final LPTraceType mTraceType;
    /**
     * Insertion order is kept, so headers go out in the order they were added. Adding a name again
     * replaces its value.
     */
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    /**
     * 0 until set, which leaves the client's own timeouts in place.
     */
    private int mTimeout;
    private List<String> mCertificatePinningKeys;
    /**
     * Null is allowed: the request still runs, and its result is dropped.
     */
    private ICallback<String, Exception> mCallback;
    private Cache mCache;

    protected HttpRequest(String url, LPTraceType traceType) {
        mUrl = url;
        mTraceType = traceType;
    }

    public String getUrl() {
        return mUrl;
    }

    public LPTraceType getTraceType() {
        return mTraceType;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        // This is the live map, not a copy. HttpHandler reads it when it builds the request.
        return mHeaders;
    }

    /**
     * @return the timeout of the whole call in milliseconds; 0 keeps the client's defaults
     */
    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeout(int timeoutMillis) {
        mTimeout = timeoutMillis;
    }

    public List<String> getCertificatePinningKeys() {
        return mCertificatePinningKeys;
    }

    /**
     * @param keys pins of the host's certificate chain ("sha256/BASE64"); null or empty pins nothing
     */
    public void setCertificatePinningKeys(List<String> keys) {
        mCertificatePinningKeys = keys;
    }

    public ICallback<String, Exception> getCallback() {
        return mCallback;
    }

    public void setCallback(ICallback<String, Exception> callback) {
        mCallback = callback;
    }

    public Cache getCache() {
        return mCache;
    }

    /**
     * Lets responses the server marks cacheable be answered from this cache.
     */
    public void setCache(Cache cache) {
        mCache = cache;
    }

    /**
     * Must be a method that OkHttp accepts together with getBody's result.
     */
    public abstract String getMethod();

    /**
     * @return the body to send, or null for none
     */
    public abstract RequestBody getBody();
}
