package com.evdedex.infra;

/**
 * The result of an asynchronous call: exactly one of the two methods is called.
 */
public interface ICallback<T, E> {

    void onSuccess(T value);

    void onError(E exception);
}
