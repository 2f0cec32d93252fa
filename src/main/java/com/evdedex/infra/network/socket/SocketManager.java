/*
 * Keeps one Connection per socket URL, each an OkHttp WebSocketListener that reports its state
 * changes to its listeners. A sent request gets an id and waits in a pending map shared by all
 * sockets while its frame is written; onFrame takes it out and completes it when a frame carries
 * that id, and otherwise passes the frame to the handler registered for the frame's type. When a
 * socket ends by close or failure, onClosed marks that URL's pending requests lost and only then
 * announces CLOSED. Connection objects are never removed from the map, so the next connect to a
 * URL reuses its Connection and listeners.
 */
package com.evdedex.infra.network.socket;

import com.evdedex.api.request.AbstractRequest;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.infra.log.LPLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The SDK's sockets: one WebSocket per socket URL. {@link #send} gives each request its id and
 * writes its frame; a received frame that carries a pending request's id is that request's reply,
 * any other frame is dispatched by its type to the handler registered for it.
 */
public class SocketManager {

    private static final String TAG = "SocketManager";
    /**
     * This close code is used both for closes started here and for answering a close the server
     * starts.
     */
    private static final int NORMAL_CLOSURE = 1000;

    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile SocketManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();
    private final Map<String, BaseResponseHandler<?, ?>> mHandlers = new ConcurrentHashMap<>();
    /**
     * Requests awaiting a reply, from every socket, keyed by request id; an entry leaves on its
     * reply, on a failed write or on its socket's close.
     */
    private final Map<Long, BaseSocketRequest<?, ?>> mPendingRequests = new ConcurrentHashMap<>();
    /**
     * Ids start at 1; a request that already carries an id keeps it, so only new requests draw
     * from this counter.
     */
    private final AtomicLong mNextRequestId = new AtomicLong(1);

    public static SocketManager getInstance() {
        if (sInstance == null) {
            synchronized (SocketManager.class) {
                if (sInstance == null) {
                    sInstance = new SocketManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Registers the handler of the pushed frames of type {@code handler.getAPIResponseType()}.
     */
    public void registerHandler(BaseResponseHandler<?, ?> handler) {
        // A later handler of the same type replaces the earlier one, so each frame type has one
        // handler at a time.
        mHandlers.put(handler.getAPIResponseType(), handler);
    }

    public void connect(String socketUrl) {
        connect(socketUrl, Collections.<String, String>emptyMap());
    }

    /**
     * Opens the socket of this URL, with these headers on the opening request, unless it is
     * already open or opening.
     */
    public void connect(String socketUrl, Map<String, String> headers) {
        // computeIfAbsent gives racing callers the same Connection, and open returns at once while
        // that Connection still holds a WebSocket.
        Connection connection = mConnections.computeIfAbsent(socketUrl, Connection::new);
        connection.open(headers);
    }

    public void disconnect(String socketUrl) {
        Connection connection = mConnections.get(socketUrl);
        if (connection != null) {
            connection.close();
        }
    }

    public SocketState getState(String socketUrl) {
        Connection connection = mConnections.get(socketUrl);
        // A URL that was never connected reads as CLOSED, the same as a closed one.
        return connection == null ? SocketState.CLOSED : connection.mState;
    }

    public void addStateListener(String socketUrl, SocketStateListener listener) {
        // Creating the Connection here lets a listener be added before connect, so it hears
        // CONNECTING and every later state.
        mConnections.computeIfAbsent(socketUrl, Connection::new).mListeners.add(listener);
    }

    public void removeStateListener(String socketUrl, SocketStateListener listener) {
        Connection connection = mConnections.get(socketUrl);
        if (connection != null) {
            connection.mListeners.remove(listener);
        }
    }

    /**
     * Sends the request on its socket. A request whose socket is not open or opening gets no reply:
     * its handler gives up and its callbacks are told at once.
     */
    public void send(BaseSocketRequest<?, ?> request) {
        // The id is set before the socket check, so even a request lost at once has its id for the
        // log line and for onLost.
        if (!request.hasRequestId()) {
            request.setRequestId(mNextRequestId.getAndIncrement());
        }
        request.prepareHandler();
        Connection connection = mConnections.get(request.getSocketUrl());
        // The WebSocket is held from open until release, so a CONNECTING or CLOSING socket passes
        // here and the result of WebSocket.send decides.
        WebSocket webSocket = connection == null ? null : connection.mWebSocket;
        if (webSocket == null) {
            LPLog.w(TAG, request.getRequestName() + " " + request.getRequestId() + ": socket not connected");
            request.onLost();
            return;
        }
        // The request is added before its frame is written, so a reply arriving at once on the
        // reader thread finds it instead of falling through to type dispatch.
        mPendingRequests.put(request.getRequestId(), request);
        LPLog.d(TAG, "Sending " + request.getRequestName() + " " + request.getRequestId());
        // OkHttp returns false when it cannot queue the frame, for example once the socket is
        // closing; the request is then taken back and lost at once.
        if (!webSocket.send(request.getData())) {
            mPendingRequests.remove(request.getRequestId());
            request.onLost();
        }
    }

    private void onFrame(String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (JSONException e) {
            LPLog.w(TAG, "Bad frame: " + e.getMessage());
            return;
        }
        if (frame.has(AbstractResponse.REQUEST_ID)) {
            // optLong gives 0 for an id that is not a number, and ids start at 1, so such a frame
            // matches no request; a frame whose request has already been answered or lost also
            // falls through to type dispatch.
            BaseSocketRequest<?, ?> request = mPendingRequests.remove(frame.optLong(AbstractResponse.REQUEST_ID));
            if (request != null) {
                request.onReply(frame);
                return;
            }
        }
        String type = frame.optString(AbstractRequest.TYPE);
        BaseResponseHandler<?, ?> handler = mHandlers.get(type);
        if (handler == null) {
            LPLog.d(TAG, "No handler for frame type " + type);
            return;
        }
        // A handler's JSONException is logged and the frame dropped; the socket stays open.
        try {
            handler.onFrame(frame);
        } catch (JSONException e) {
            LPLog.w(TAG, "Bad " + type + ": " + e.getMessage());
        }
    }

    private void onClosed(Connection connection, Throwable error) {
        // The live view of a ConcurrentHashMap may be iterated while entries are removed, and the
        // two-argument remove lets only the thread that takes an entry out report it, so a reply
        // racing this close is not also reported as lost.
        for (BaseSocketRequest<?, ?> request : mPendingRequests.values()) {
            if (connection.mUrl.equals(request.getSocketUrl()) && mPendingRequests.remove(request.getRequestId(), request)) {
                request.onLost();
            }
        }
        // CLOSED is announced only after the pending requests are lost, so requests sent by a
        // listener that reopens on CLOSED are not failed by this close.
        connection.setState(SocketState.CLOSED, error);
    }

    private class Connection extends WebSocketListener {

        private final String mUrl;
        /**
         * Copy-on-write lets a listener remove itself inside onStateChanged while setState is
         * iterating.
         */
        private final CopyOnWriteArrayList<SocketStateListener> mListeners = new CopyOnWriteArrayList<>();
        /**
         * Set in open and cleared only in release, both under the Connection's lock; while it is
         * set, open does nothing and send and close use it.
         */
        private volatile WebSocket mWebSocket;
        /**
         * Volatile because getState reads it from any thread without the lock.
         */
        private volatile SocketState mState = SocketState.CLOSED;

        Connection(String url) {
            mUrl = url;
        }

        synchronized void open(Map<String, String> headers) {
            // A CONNECTING, OPEN or CLOSING socket is left as it is, and the new headers go
            // unused.
            if (mWebSocket != null) {
                return;
            }
            Request.Builder builder = new Request.Builder().url(mUrl);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
            // CONNECTING is announced before newWebSocket starts, so a fast handshake cannot make
            // listeners hear OPEN before CONNECTING.
            setState(SocketState.CONNECTING, null);
            mWebSocket = mClient.newWebSocket(builder.build(), this);
        }

        synchronized void close() {
            // With no WebSocket held this does nothing; otherwise the state stays CLOSING until
            // onClosed or onFailure releases the socket.
            if (mWebSocket != null) {
                setState(SocketState.CLOSING, null);
                mWebSocket.close(NORMAL_CLOSURE, null);
            }
        }

        /**
         * Listeners run on the caller's thread, which is an OkHttp thread for OPEN and CLOSED.
         */
        void setState(SocketState state, Throwable error) {
            mState = state;
            LPLog.d(TAG, "Socket " + state + (error == null ? "" : ": " + error));
            for (SocketStateListener listener : mListeners) {
                listener.onStateChanged(state, error);
            }
        }

        /**
         * Only the WebSocket this Connection still holds is cleared, so late callbacks from an
         * older socket after a reopen are ignored, and only one of onClosed and onFailure for a
         * given socket runs the close handling.
         */
        private synchronized boolean release(WebSocket webSocket) {
            if (mWebSocket != webSocket) {
                return false;
            }
            mWebSocket = null;
            return true;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            setState(SocketState.OPEN, null);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            onFrame(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // The server's close is answered with a normal close; the cleanup waits for the
            // onClosed that follows.
            webSocket.close(NORMAL_CLOSURE, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            if (release(webSocket)) {
                SocketManager.this.onClosed(this, null);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (release(webSocket)) {
                SocketManager.this.onClosed(this, t);
            }
        }
    }
}
