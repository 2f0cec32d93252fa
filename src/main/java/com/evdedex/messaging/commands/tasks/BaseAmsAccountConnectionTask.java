package com.evdedex.messaging.commands.tasks;

/**
 * A step of the connection chain that runs before the socket is open, for one brand. It ends by
 * calling its callback's onTaskSuccess or onTaskError.
 */
public abstract class BaseAmsAccountConnectionTask {

    protected String mBrandId;
    /**
     * Tasks call it without a null check, so it must be set before execute().
     */
    protected BaseAmsAccountConnectionCallback mCallback;

    public abstract void execute();

    public abstract String getName();

    public BaseAmsAccountConnectionCallback getCallback() {
        return mCallback;
    }

    public void setCallback(BaseAmsAccountConnectionCallback callback) {
        mCallback = callback;
    }
}
