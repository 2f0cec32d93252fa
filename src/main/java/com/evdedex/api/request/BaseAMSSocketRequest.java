package com.evdedex.api.request;

import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;

/**
 * A request to the messaging service (AMS), sent on the brand's socket, whose URL it is given.
 */
public abstract class BaseAMSSocketRequest<T, R> extends BaseSocketRequest<T, R> {

    /**
     * The URL is fixed when the request is built. The request goes to that socket whatever the
     * brand's connection URL is when it is sent.
     */
    private final String mSocketUrl;

    public BaseAMSSocketRequest(String socketUrl) {
        mSocketUrl = socketUrl;
    }

    @Override
    public String getSocketUrl() {
        return mSocketUrl;
    }

    @Override
    protected abstract String getData();

    @Override
    protected abstract String getRequestName();

    @Override
    protected abstract BaseResponseHandler<T, R> getResponseHandler();
}
