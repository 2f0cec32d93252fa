package com.evdedex.messaging.commands.tasks;

/**
 * A step of the connection chain that runs once the brand's socket is open.
 */
public abstract class BaseAmsSocketConnectionTask {

    protected String mBrandId;
    protected BaseAmsSocketConnectionCallback mCallback;

    public abstract void execute();

    /**
     * Must run before execute(), which uses the brand and the callback set here.
     */
    public void init(String brandId, BaseAmsSocketConnectionCallback callback) {
        mBrandId = brandId;
        mCallback = callback;
    }
}
