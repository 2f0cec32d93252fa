package com.evdedex.infra.network.socket;

import com.evdedex.infra.log.LPLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses and handles one kind of frame received on the socket: either the reply to the request
 * that created it (matched by request id), or a notification the server pushes, registered with
 * {@link SocketManager#registerHandler} under its {@link #getAPIResponseType()}.
 *
 * @param <T> the parsed frame
 * @param <R> the request this handler answers (unused for pushed notifications)
 */
public abstract class BaseResponseHandler<T, R> {

    private static final String TAG = "BaseResponseHandler";

    /**
     * @return the frame "type" this handler reads; null when it only answers its own request
     */
    public abstract String getAPIResponseType();

    /**
     * A JSONException thrown here ends a reply in its callbacks' onError. A pushed frame is
     * dropped with a log.
     */
    protected abstract T parse(JSONObject data) throws JSONException;

    /**
     * @return true when the frame was handled
     */
    protected abstract boolean handle(T data);

    /**
     * Called when the request's reply will not come (the socket closed before it).
     */
    protected void giveUp() {
        // By default this only logs. BaseSocketRequest.onLost calls it before telling the
        // request's callbacks.
        LPLog.d(TAG, "No reply for " + getAPIResponseType() + ": giving up");
    }

    /**
     * Parses and handles a frame; the parsed value is returned for the request's callbacks.
     */
    T onFrame(JSONObject frame) throws JSONException {
        // A parse failure throws before handle runs, so a frame that does not parse is never
        // handled.
        T data = parse(frame);
        // An unhandled frame is still returned, so the callbacks get the parsed value either way.
        if (!handle(data)) {
            LPLog.d(TAG, "Frame of type " + getAPIResponseType() + " not handled");
        }
        return data;
    }
}
