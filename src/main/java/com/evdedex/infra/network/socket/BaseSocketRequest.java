package com.evdedex.infra.network.socket;

import com.evdedex.infra.log.LPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A request sent on a socket by {@link SocketManager#send}: it gets a request id (unless one was
 * set before), its {@link #getData()} is written as one frame, and the reply carrying the same id is
 * given to its {@link #getResponseHandler()} and then to its callbacks.
 *
 * @param <T> the parsed reply
 * @param <R> the request type itself
 */
public abstract class BaseSocketRequest<T, R> {

    private static final String TAG = "BaseSocketRequest";

    private long mRequestId;
    /**
     * A separate flag is needed because any long, 0 included, can be a preset id.
     */
    private boolean mRequestIdSet;
    /**
     * Copy-on-write, so a callback may add or remove callbacks while the list is being walked.
     */
    private final List<ResponseCallback<T>> mCallbacks = new CopyOnWriteArrayList<>();
    private BaseResponseHandler<T, R> mResponseHandler;

    public long getRequestId() {
        return mRequestId;
    }

    /**
     * Sets the id before sending, for a caller that must know it in advance; send keeps it.
     */
    public void setRequestId(long requestId) {
        mRequestId = requestId;
        mRequestIdSet = true;
    }

    boolean hasRequestId() {
        return mRequestIdSet;
    }

    public void addCallback(ResponseCallback<T> callback) {
        mCallbacks.add(callback);
    }

    public void removeCallback(ResponseCallback<T> callback) {
        mCallbacks.remove(callback);
    }

    /**
     * @return the URL of the socket this request is sent on
     */
    public abstract String getSocketUrl();

    /**
     * @return the frame to send, which carries {@link #getRequestId()}
     */
    protected abstract String getData();

    protected abstract String getRequestName();

    protected abstract BaseResponseHandler<T, R> getResponseHandler();

    /**
     * Takes the response handler once, when the request is sent.
     */
    void prepareHandler() {
        // send runs this before its socket check, so onLost can already reach the handler's
        // giveUp.
        mResponseHandler = getResponseHandler();
    }

    void onReply(JSONObject frame) {
        T data;
        try {
            // With no handler, the callbacks get onSuccess with null.
            data = mResponseHandler != null ? mResponseHandler.onFrame(frame) : null;
        } catch (JSONException e) {
            LPLog.w(TAG, getRequestName() + " " + mRequestId + ": bad reply " + e.getMessage());
            for (ResponseCallback<T> callback : mCallbacks) {
                callback.onError();
            }
            return;
        }
        for (ResponseCallback<T> callback : mCallbacks) {
            callback.onSuccess(data);
        }
    }

    /**
     * Called at most once per send. SocketManager calls it either without registering the request
     * or only after taking it out of the pending map, and onReply is never called for the same
     * send.
     */
    void onLost() {
        if (mResponseHandler != null) {
            mResponseHandler.giveUp();
        }
        for (ResponseCallback<T> callback : mCallbacks) {
            callback.onError();
        }
    }
}
