/*
 * Tests SocketManager against the stub's socket. It connects with the consumer's bearer token,
 * sees CONNECTING then OPEN on the state listener, and registers a handler for
 * cqm.ExConversationChangeNotification. It then sends two subscribe requests and checks that each
 * callback gets the reply carrying its own request id. A pushed change notification should reach
 * the handler with one of the two subscription ids. Finally, it disconnects, sees CLOSING then
 * CLOSED, and checks that a request sent after the close fails at once through onError.
 */
package com.evdedex.infra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.api.request.SubscribeExConversations;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;
import com.evdedex.infra.network.socket.ResponseCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.messaging.EventsProxy;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.network.socket.requests.SubscribeExConversationsRequest;
import com.evdedex.stubs.StubServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/** SocketManager against the stub's socket: replies matched by request id, pushed frames by type. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    /**
     * The brand the stub is started with and the consumer signs in to.
     */
    private static final String BRAND = "brand-socket";

    private StubServer stub;

    @After
    public void tearDown() throws Exception {
        stub.close();
    }

    /**
     * Adapts a queue to ResponseCallback: the data on success and the string "error" on failure.
     * The test can then wait on one queue per request.
     */
    private static <T> ResponseCallback<T> into(LinkedBlockingQueue<Object> queue) {
        return new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                queue.add(data);
            }

            @Override
            public void onError() {
                queue.add("error");
            }
        };
    }

    @Test
    public void repliesByIdAndNotificationsByType() throws Exception {
        stub = StubClient.startStub(BRAND);
        StubClient.Consumer consumer = StubClient.signIn(stub, BRAND);
        String url = stub.socketUrl(BRAND);
        // Connections are addressed by URL: the listener, connect and disconnect all take the same
        // url.
        SocketManager sockets = SocketManager.getInstance();
        LinkedBlockingQueue<SocketState> states = new LinkedBlockingQueue<>();
        // Every state change for this URL is queued, so the assertions see the states in the order
        // they came.
        sockets.addStateListener(url, (state, error) -> states.add(state));
        // The consumer's token goes in the Authorization header of the socket handshake.
        sockets.connect(url, Collections.singletonMap("Authorization", "Bearer " + consumer.token));
        assertEquals(SocketState.CONNECTING, StubClient.next(states));
        assertEquals(SocketState.OPEN, StubClient.next(states));

        LinkedBlockingQueue<JSONObject> changes = new LinkedBlockingQueue<>();
        // Frames whose type matches getAPIResponseType come here; parse takes out the body, and
        // handle queues it.
        sockets.registerHandler(new BaseResponseHandler<JSONObject, BaseSocketRequest<?, ?>>() {
            @Override
            public String getAPIResponseType() {
                return "cqm.ExConversationChangeNotification";
            }

            @Override
            protected JSONObject parse(JSONObject data) throws JSONException {
                return data.getJSONObject("body");
            }

            @Override
            protected boolean handle(JSONObject body) {
                return changes.add(body);
            }
        });

        // two requests in flight: each gets the reply that carries its own id
        ConnectionsController connections = new ConnectionsController(new EventsProxy());
        // Both requests are built with identical arguments, so only their request ids tell them
        // apart.
        SubscribeExConversationsRequest first = new SubscribeExConversationsRequest(connections, 0, BRAND, url, consumer.consumerId);
        SubscribeExConversationsRequest second = new SubscribeExConversationsRequest(connections, 0, BRAND, url, consumer.consumerId);
        LinkedBlockingQueue<Object> firstReplies = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> secondReplies = new LinkedBlockingQueue<>();
        first.addCallback(into(firstReplies));
        second.addCallback(into(secondReplies));
        // Both requests are sent before either reply is read, so both are in flight at once.
        sockets.send(first);
        sockets.send(second);
        // Each wait is on that request's own queue, so the replies may arrive in either order.
        SubscribeExConversations.Response firstReply = (SubscribeExConversations.Response) StubClient.next(firstReplies);
        SubscribeExConversations.Response secondReply = (SubscribeExConversations.Response) StubClient.next(secondReplies);
        // The ids differ, so the two checks below show that each reply reached its own request.
        assertNotEquals(first.getRequestId(), second.getRequestId());
        assertEquals(first.getRequestId(), firstReply.requestId);
        assertEquals(second.getRequestId(), secondReply.requestId);
        // getBody has a general return type, hence the cast to the subscribe reply body.
        String firstId = ((SubscribeExConversations.Response.Body) firstReply.getBody()).subscriptionId;
        String secondId = ((SubscribeExConversations.Response.Body) secondReply.getBody()).subscriptionId;

        // a pushed notification reaches the handler registered for its type
        assertTrue(Arrays.asList(firstId, secondId).contains(StubClient.next(changes).getString("subscriptionId")));

        // after the socket closes, a request gets no reply: its callbacks are told at once
        sockets.disconnect(url);
        // disconnect reports CLOSING and then CLOSED on the same listener.
        assertEquals(SocketState.CLOSING, StubClient.next(states));
        assertEquals(SocketState.CLOSED, StubClient.next(states));
        SubscribeExConversationsRequest late = new SubscribeExConversationsRequest(connections, 0, BRAND, url, consumer.consumerId);
        LinkedBlockingQueue<Object> lateReplies = new LinkedBlockingQueue<>();
        late.addCallback(into(lateReplies));
        sockets.send(late);
        // poll does not wait, so the error must already be queued when send returns.
        assertEquals("error", lateReplies.poll());
    }
}
