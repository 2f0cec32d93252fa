package com.evdedex.infra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.api.request.AbstractRequest;
import com.evdedex.api.request.BaseAMSSocketRequest;
import com.evdedex.api.request.ReqBody;
import com.evdedex.api.request.SubscribeExConversations;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;
import com.evdedex.infra.network.socket.ResponseCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.messaging.model.ConversationField;
import com.evdedex.messaging.network.socket.requests.UpdateConversationFieldRequest;
import com.evdedex.stubs.StubServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;

/** SocketManager against the stub's socket: replies matched by request id, pushed frames by type. */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {

    private static final String BRAND = "brand-socket";

    private StubServer stub;

    @After
    public void tearDown() throws Exception {
        stub.close();
    }

    /** Subscribes to the consumer's conversations, with the real request body. */
    private static class SubscribeConversations extends BaseAMSSocketRequest<SubscribeExConversations.Response, SubscribeConversations> {
        private final String consumerId;

        SubscribeConversations(String socketUrl, String consumerId) {
            super(socketUrl);
            this.consumerId = consumerId;
        }

        @Override
        protected String getData() {
            return new SubscribeExConversations(consumerId, -1, -1, new String[]{""}, BRAND, 0,
                    new String[]{"OPEN", "CLOSE"}).toJsonString(getRequestId());
        }

        @Override
        protected String getRequestName() {
            return "SubscribeConversations";
        }

        @Override
        protected BaseResponseHandler<SubscribeExConversations.Response, SubscribeConversations> getResponseHandler() {
            return new BaseResponseHandler<SubscribeExConversations.Response, SubscribeConversations>() {
                @Override
                public String getAPIResponseType() {
                    return "cqm.SubscribeExConversationsResponse";
                }

                @Override
                protected SubscribeExConversations.Response parse(JSONObject data) throws JSONException {
                    return new SubscribeExConversations.Response(data);
                }

                @Override
                protected boolean handle(SubscribeExConversations.Response data) {
                    return true;
                }
            };
        }
    }

    /** Asks for a new conversation; the reply body names it. */
    private static class NewConversation extends BaseAMSSocketRequest<ReqBody.StringResp, NewConversation> {

        NewConversation(String socketUrl) {
            super(socketUrl);
        }

        @Override
        protected String getData() {
            return new AbstractRequest() {
                @Override
                protected String getMessageType() {
                    return "cm.ConsumerRequestConversation";
                }

                @Override
                protected void toJson(JSONObject json) throws JSONException {
                    json.put("body", body.put("brandId", BRAND));
                }
            }.toJsonString(getRequestId());
        }

        @Override
        protected String getRequestName() {
            return "NewConversation";
        }

        @Override
        protected BaseResponseHandler<ReqBody.StringResp, NewConversation> getResponseHandler() {
            return new BaseResponseHandler<ReqBody.StringResp, NewConversation>() {
                @Override
                public String getAPIResponseType() {
                    return null;
                }

                @Override
                protected ReqBody.StringResp parse(JSONObject data) {
                    return new ReqBody.StringResp(data);
                }

                @Override
                protected boolean handle(ReqBody.StringResp data) {
                    return true;
                }
            };
        }
    }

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
        SocketManager sockets = SocketManager.getInstance();
        LinkedBlockingQueue<SocketState> states = new LinkedBlockingQueue<>();
        sockets.addStateListener(url, (state, error) -> states.add(state));
        sockets.connect(url, Collections.singletonMap("Authorization", "Bearer " + consumer.token));
        assertEquals(SocketState.CONNECTING, StubClient.next(states));
        assertEquals(SocketState.OPEN, StubClient.next(states));

        LinkedBlockingQueue<JSONObject> changes = new LinkedBlockingQueue<>();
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
        SubscribeConversations first = new SubscribeConversations(url, consumer.consumerId);
        SubscribeConversations second = new SubscribeConversations(url, consumer.consumerId);
        LinkedBlockingQueue<Object> firstReplies = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> secondReplies = new LinkedBlockingQueue<>();
        first.addCallback(into(firstReplies));
        second.addCallback(into(secondReplies));
        sockets.send(first);
        sockets.send(second);
        SubscribeExConversations.Response firstReply = (SubscribeExConversations.Response) StubClient.next(firstReplies);
        SubscribeExConversations.Response secondReply = (SubscribeExConversations.Response) StubClient.next(secondReplies);
        assertNotEquals(first.getRequestId(), second.getRequestId());
        assertEquals(first.getRequestId(), firstReply.requestId);
        assertEquals(second.getRequestId(), secondReply.requestId);
        String firstId = ((SubscribeExConversations.Response.Body) firstReply.getBody()).subscriptionId;
        String secondId = ((SubscribeExConversations.Response.Body) secondReply.getBody()).subscriptionId;
        assertNotEquals(firstId, secondId);

        // each subscription's first notification reaches the handler registered for its type
        JSONObject snapshot1 = StubClient.next(changes);
        JSONObject snapshot2 = StubClient.next(changes);
        assertEquals(new HashSet<>(Arrays.asList(firstId, secondId)),
                new HashSet<>(Arrays.asList(snapshot1.getString("subscriptionId"), snapshot2.getString("subscriptionId"))));
        assertEquals(0, snapshot1.getJSONArray("changes").length());

        // a new conversation is pushed to both subscriptions
        NewConversation newConversation = new NewConversation(url);
        LinkedBlockingQueue<Object> created = new LinkedBlockingQueue<>();
        newConversation.addCallback(into(created));
        sockets.send(newConversation);
        ReqBody.StringResp createdReply = (ReqBody.StringResp) StubClient.next(created);
        assertEquals(200, createdReply.code);
        String conversationId = new JSONObject(createdReply.getBody()).getString("conversationId");
        for (int i = 0; i < 2; i++) {
            JSONObject result = StubClient.next(changes).getJSONArray("changes").getJSONObject(0).getJSONObject("result");
            assertEquals(conversationId, result.getString("convId"));
            assertEquals("OPEN", result.getJSONObject("conversationDetails").getString("state"));
        }

        // a step up to a consumer that already has an open conversation fails with the server's text
        ArrayList<ConversationField> fields = new ArrayList<>(Arrays.asList(
                new ConversationField("ParticipantsChange", "REMOVE", "old-consumer", "CONSUMER"),
                new ConversationField("ParticipantsChange", "ADD", consumer.consumerId, "CONSUMER")));
        UpdateConversationFieldRequest stepUp = new UpdateConversationFieldRequest(url, conversationId, fields);
        LinkedBlockingQueue<Object> stepUpResult = new LinkedBlockingQueue<>();
        stepUp.setResponseCallBack(new ICallback<String, Throwable>() {
            @Override
            public void onSuccess(String value) {
                stepUpResult.add(value);
            }

            @Override
            public void onError(Throwable exception) {
                stepUpResult.add(exception);
            }
        });
        sockets.send(stepUp);
        assertEquals("Failed to update conversation field, response: Consumer step up failed.  User already has open conversation",
                ((Throwable) StubClient.next(stepUpResult)).getMessage());

        // the agent joins and closes it: each change is pushed to both subscriptions, in order
        stub.agent().closeConversation(conversationId);
        for (String state : new String[]{"OPEN", "OPEN", "CLOSE", "CLOSE"}) {
            JSONArray pushed = StubClient.next(changes).getJSONArray("changes");
            assertEquals(state, pushed.getJSONObject(0).getJSONObject("result").getJSONObject("conversationDetails").getString("state"));
        }

        // after the socket closes, a request gets no reply: its callbacks are told at once
        sockets.disconnect(url);
        assertEquals(SocketState.CLOSING, StubClient.next(states));
        assertEquals(SocketState.CLOSED, StubClient.next(states));
        SubscribeConversations late = new SubscribeConversations(url, consumer.consumerId);
        LinkedBlockingQueue<Object> lateReplies = new LinkedBlockingQueue<>();
        late.addCallback(into(lateReplies));
        sockets.send(late);
        assertEquals("error", lateReplies.poll());
        assertTrue(changes.isEmpty());
    }
}
