/*
 * Tests that a GET request given certificate pins succeeds only when a pin matches the stub
 * server's certificate. pendingMessages builds the pending-proactive-messages URL for a signed-in
 * consumer and runs GetPendingProactiveMessagesRequest with the given pins. It returns whatever
 * the callback delivered, either a response string or an exception. The agent sends a proactive
 * message first, so the request with the matching pin has a message to return; the same request is
 * then repeated with a pin the certificate does not match.
 */
package com.evdedex.infra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.ICallback;
import com.evdedex.messaging.network.http.GetPendingProactiveMessagesRequest;
import com.evdedex.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLPeerUnverifiedException;

/** HttpGetRequest's certificate pinning, through GetPendingProactiveMessagesRequest to the stub's pusher. */
@RunWith(RobolectricTestRunner.class)
public class HttpPinningTest {

    /**
     * The brand the stub is started with; the request path names it too.
     */
    private static final String BRAND = "brand-http";

    /**
     * Assigned inside the test and closed after it.
     */
    private StubServer stub;

    @After
    public void tearDown() throws Exception {
        stub.close();
    }

    private Object pendingMessages(StubClient.Consumer consumer, List<String> pins) throws InterruptedException {
        // Both success and error go into one queue, so the caller tells them apart by the type of
        // the returned object.
        LinkedBlockingQueue<Object> result = new LinkedBlockingQueue<>();
        // The brand and consumer id go in the path, while the token is passed to the request
        // separately.
        String url = "https://" + stub.domain() + "/api/account/" + BRAND + "/consumer/" + consumer.consumerId
                + "/pending-proactive-messages";
        new GetPendingProactiveMessagesRequest(url, consumer.token, pins, new ICallback<String, Exception>() {
            @Override
            public void onSuccess(String value) {
                result.add(value);
            }

            @Override
            public void onError(Exception exception) {
                result.add(exception);
            }
        }).execute();
        // StubClient.next throws an AssertionError if neither callback runs within its wait.
        return StubClient.next(result);
    }

    @Test
    public void pinnedCertificateMustMatch() throws Exception {
        stub = StubClient.startStub(BRAND);
        StubClient.Consumer consumer = StubClient.signIn(stub, BRAND);
        stub.agent().sendProactiveMessage(consumer.consumerId, "Hello from the brand");

        // The stub's own pin. The reply is JSON whose "messages" array holds, first, the text the
        // agent sent.
        Object pinned = pendingMessages(consumer, Collections.singletonList(stub.certificatePin()));
        JSONObject message = new JSONObject((String) pinned).getJSONArray("messages").getJSONObject(0);
        assertEquals("Hello from the brand", message.getString("message"));

        // A pin the stub's certificate does not match, so the request must fail instead of
        // returning the messages.
        Object wrongPin = pendingMessages(consumer,
                Collections.singletonList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        // The object itself is the assertion message, so a failure shows what came back instead.
        assertTrue(String.valueOf(wrongPin), wrongPin instanceof SSLPeerUnverifiedException);
    }
}
