package com.evdedex.infra;

/**
 * The outcome of a command started by the host app: exactly one of the two methods is called.
 */
public interface CommandCallback {

    void onSuccess();

    void onFailure(Throwable throwable);
}
