package com.evdedex.infra.network;

import com.evdedex.stubs.StubServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** What the network tests do with the stub server: start it trusted, sign a consumer in, wait. */
final class StubClient {

    /** A consumer signed in at the stub: its id and token. */
    static final class Consumer {
        final String consumerId;
        final String token;

        Consumer(String consumerId, String token) {
            this.consumerId = consumerId;
            this.token = token;
        }
    }

    /** Starts a stub with one brand, trusted through the JVM's trust-store setting. */
    static StubServer startStub(String brandId) throws IOException {
        StubServer stub = StubServer.start();
        // Trust is set before any connection, so clients made after this accept the stub's
        // certificate.
        stub.useAsJvmTrustStore();
        stub.addBrand(brandId);
        return stub;
    }

    /** Signs a new consumer of the brand in at the stub's identity service. */
    static Consumer signIn(StubServer stub, String brandId) throws Exception {
        // Sign-in needs no fields, so the body is an empty JSON object; the answer holds
        // consumerId and token.
        Request request = new Request.Builder().url("https://" + stub.domain() + "/api/account/" + brandId + "/signin")
                .post(RequestBody.create("{}", MediaType.get("application/json"))).build();
        // try-with-resources closes the response and frees its connection.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject json = new JSONObject(response.body().string());
            return new Consumer(json.getString("consumerId"), json.getString("token"));
        }
    }

    /**
     * Takes one item, waiting at most 10 s; an empty wait fails the test with an AssertionError
     * instead of returning null.
     */
    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        T value = queue.poll(10, TimeUnit.SECONDS);
        if (value == null) {
            throw new AssertionError("nothing came in 10 s");
        }
        return value;
    }
}
