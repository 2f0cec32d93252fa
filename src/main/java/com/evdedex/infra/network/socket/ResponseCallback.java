package com.evdedex.infra.network.socket;

/**
 * Told the outcome of one socket request: {@link #onSuccess} with the parsed reply, or
 * {@link #onError} when no usable reply came (the socket closed first, or the reply did not parse).
 */
public interface ResponseCallback<T> {

    void onSuccess(T data);

    /**
     * No cause is given; the reason is only logged.
     */
    void onError();
}
