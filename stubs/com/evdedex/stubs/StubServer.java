/*
 * Stands in for the EvdeDex cloud services the SDK talks to, none of which can be reached here: the
 * LPTag lookup of a brand's service domains, the identity service (sign-in, JWKS), the messaging
 * service's consumer socket (AMS, see StubSocket), its open-conversations lookup (UMS), message
 * history (messages and closed conversations), and the pusher's pending proactive messages. One
 * HTTPS + WSS endpoint on localhost, on a free port, with a self-signed certificate made at start;
 * every service domain of every brand points at it. Started in-process by tests and the example, or on its own by main().
 */
package com.evdedex.stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StubServer implements Closeable {

    /** where the stub's certificate (PEM, with its key) is kept, so that every stub in this JVM shares it */
    private static final String CERTIFICATE_PROPERTY = "evdedex.stub.certificate";
    private static final String TRUST_STORE_PASSWORD = "changeit";

    private final MockWebServer server = new MockWebServer();
    private final HeldCertificate certificate;
    private final File trustStore;
    private final RSAKey idpKey;
    final StubState state = new StubState();
    private final StubAgent agent = new StubAgent(state);

    private StubServer() throws IOException, JOSEException {
        certificate = jvmCertificate();
        trustStore = new File(System.getProperty(CERTIFICATE_PROPERTY) + ".p12");
        idpKey = new RSAKeyGenerator(2048).keyID(StubState.newId()).keyUse(KeyUse.ENCRYPTION)
                .algorithm(JWEAlgorithm.RSA_OAEP_256).generate();
    }

    public static StubServer start() throws IOException {
        StubServer stub;
        try {
            stub = new StubServer();
        } catch (JOSEException e) {
            throw new IOException(e);
        }
        stub.server.useHttps(new HandshakeCertificates.Builder().heldCertificate(stub.certificate).build()
                .sslSocketFactory(), false);
        stub.server.setDispatcher(stub.new Routes());
        stub.server.start(InetAddress.getByName("localhost"), 0);
        return stub;
    }

    /** @return host:port, the domain of every service */
    public String domain() {
        return "localhost:" + server.getPort();
    }

    /** @return the URL of the brand's consumer socket; it takes the header "Authorization: Bearer <token>" */
    public String socketUrl(String brandId) {
        return "wss://" + domain() + "/ws_api/account/" + brandId + "/messaging/consumer";
    }

    /**
     * Adds a brand whose service domains all point at this stub.
     *
     * @return its service map (service name -> domain), which a test may change
     */
    public Map<String, String> addBrand(String brandId) {
        synchronized (state) {
            Map<String, String> services = new TreeMap<>();
            for (String name : StubState.SERVICE_NAMES) {
                services.put(name, domain());
            }
            state.brandServices.put(brandId, services);
            return services;
        }
    }

    /** @return the id of the consumer that signs in with that auth key (made now the first time), so that an agent can work with it before it signs in */
    public String consumer(String brandId, String authKey) {
        synchronized (state) {
            return state.consumerOf(brandId, authKey).id;
        }
    }

    public StubAgent agent() {
        return agent;
    }

    /** @return the pin of the stub's certificate, as OkHttp's CertificatePinner takes it */
    public String certificatePin() {
        return CertificatePinner.pin(certificate.certificate());
    }

    /** @return a PKCS12 trust store (password "changeit") holding the stub's certificate */
    public String trustStorePath() {
        return trustStore.getPath();
    }

    /** Points the JVM's standard trust-store settings at {@link #trustStorePath()}. */
    public void useAsJvmTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Decrypts a JWE made with the identity service's public key, as that service would. */
    public String decryptWithIdpKey(String jwe) throws ParseException, JOSEException {
        JWEObject object = JWEObject.parse(jwe);
        object.decrypt(new RSADecrypter(idpKey));
        return object.getPayload().toString();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    private static synchronized HeldCertificate jvmCertificate() throws IOException {
        String path = System.getProperty(CERTIFICATE_PROPERTY);
        if (path != null) {
            return HeldCertificate.decode(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        }
        HeldCertificate held = new HeldCertificate.Builder().commonName("localhost")
                .addSubjectAlternativeName("localhost").build();
        File pem = File.createTempFile("evdedex-stub", ".pem");
        pem.deleteOnExit();
        Files.write(pem.toPath(), (held.certificatePem() + held.privateKeyPkcs8Pem()).getBytes(StandardCharsets.UTF_8));
        File p12 = new File(pem.getPath() + ".p12");
        p12.deleteOnExit();
        try (OutputStream out = new FileOutputStream(p12)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            keyStore.setCertificateEntry("evdedex-stub", held.certificate());
            keyStore.store(out, TRUST_STORE_PASSWORD.toCharArray());
        } catch (Exception e) {
            throw new IOException(e);
        }
        System.setProperty(CERTIFICATE_PROPERTY, pem.getPath());
        return held;
    }

    private final class Routes extends Dispatcher {

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            HttpUrl url = request.getRequestUrl();
            List<String> path = url.pathSegments();
            String authorization = request.getHeader("Authorization");
            synchronized (state) {
                try {
                    if (path.size() == 5 && path.get(0).equals("api") && path.get(3).equals("service")) {
                        return services(path.get(2));
                    }
                    if (path.size() == 4 && path.get(0).equals("api") && path.get(3).equals("signin")) {
                        return signIn(path.get(2), request.getBody().readUtf8());
                    }
                    if (path.size() == 2 && path.get(0).equals(".well-known") && path.get(1).equals("jwks.json")) {
                        return json(200, new JSONObject()
                                .put("keys", new JSONArray().put(new JSONObject(idpKey.toPublicJWK().toJSONString()))));
                    }
                    StubState.Consumer consumer = state.consumerOfToken(authorization);
                    if (consumer == null) {
                        return text(401, "No valid token");
                    }
                    if (path.size() == 5 && path.get(0).equals("ws_api") && path.get(2).equals(consumer.brandId)) {
                        return new MockResponse().withWebSocketUpgrade(new StubSocket(state, consumer));
                    }
                    if (path.size() == 5 && path.get(0).equals("messaging") && path.get(2).equals("consumers") && path.get(4).equals("conversations")) {
                        return openConversations(consumer, path.get(3), url.queryParameter("filters"));
                    }
                    if (path.size() == 8 && path.get(0).equals("messaging_history") && path.get(7).equals("search")) {
                        return history(consumer, url.queryParameter("conversationId"));
                    }
                    if (path.size() == 7 && path.get(0).equals("messaging_history") && path.get(6).equals("search")) {
                        return closedConversations(consumer, url.queryParameter("startFrom"), url.queryParameter("startTo"));
                    }
                    if (path.size() == 6 && path.get(3).equals("consumer") && path.get(5).equals("pending-proactive-messages")) {
                        return pendingProactiveMessages(consumer, path.get(4));
                    }
                    return text(404, "Not found");
                } catch (JSONException e) {
                    return text(400, "Bad request: " + e.getMessage());
                }
            }
        }
    }

    /** LPTag: the brand's service domains. */
    private MockResponse services(String brandId) throws JSONException {
        Map<String, String> services = state.brandServices.get(brandId);
        if (services == null) {
            return text(404, "Unknown brand " + brandId);
        }
        JSONArray baseURIs = new JSONArray();
        for (Map.Entry<String, String> service : services.entrySet()) {
            baseURIs.put(new JSONObject().put("service", service.getKey()).put("account", brandId)
                    .put("baseURI", service.getValue()));
        }
        return json(200, new JSONObject().put("baseURIs", baseURIs));
    }

    /**
     * Identity service sign-in, a plain stand-in: with {"authKey"} or {"hostAppJWT"} the consumer
     * known by that value (made the first time), otherwise a new anonymous consumer; each sign-in
     * issues a new token.
     */
    private MockResponse signIn(String brandId, String body) throws JSONException {
        if (!state.brandServices.containsKey(brandId)) {
            return text(404, "Unknown brand " + brandId);
        }
        JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        String identity = request.optString("authKey", request.optString("hostAppJWT"));
        StubState.Consumer consumer = state.consumerOf(brandId, identity);
        String token = StubState.newId();
        state.consumersByToken.put(token, consumer);
        return json(200, new JSONObject().put("token", token).put("consumerId", consumer.id));
    }

    /** UMS: the consumer's conversations, {"data":[{"id","stage","startTs"}]}; filters {"stage":"OPEN"} keeps the open ones. */
    private MockResponse openConversations(StubState.Consumer consumer, String consumerId, String filters) throws JSONException {
        if (!consumer.id.equals(consumerId)) {
            return text(403, "Not this consumer");
        }
        String stage = filters == null ? "" : new JSONObject(filters).optString("stage");
        JSONArray data = new JSONArray();
        for (StubState.Conversation conversation : state.conversations.values()) {
            if (consumer.id.equals(conversation.consumerId) && (stage.isEmpty() || stage.equals(conversation.state))) {
                data.put(new JSONObject().put("id", conversation.id).put("stage", conversation.state)
                        .put("startTs", conversation.startTs));
            }
        }
        return json(200, new JSONObject().put("data", data));
    }

    /** History: the conversation's message events, {"messageEventRecords":[...]}, in sequence order. */
    private MockResponse history(StubState.Consumer consumer, String conversationId) throws JSONException {
        StubState.Conversation conversation = state.conversations.get(conversationId);
        if (conversation == null || !consumer.id.equals(conversation.consumerId)) {
            return text(404, "No such conversation");
        }
        return json(200, new JSONObject().put("messageEventRecords", new JSONArray(conversation.events)));
    }

    /** History: the consumer's closed conversations started in [startFrom, startTo], {"conversationHistoryRecords":[...]}. */
    private MockResponse closedConversations(StubState.Consumer consumer, String startFrom, String startTo) throws JSONException {
        long from = startFrom == null ? 0 : Long.parseLong(startFrom);
        long to = startTo == null ? Long.MAX_VALUE : Long.parseLong(startTo);
        JSONArray records = new JSONArray();
        for (StubState.Conversation conversation : state.conversations.values()) {
            if (consumer.id.equals(conversation.consumerId) && "CLOSE".equals(conversation.state)
                    && conversation.startTs >= from && conversation.startTs <= to) {
                records.put(conversation.details());
            }
        }
        return json(200, new JSONObject().put("conversationHistoryRecords", records));
    }

    /** Pusher: the proactive messages waiting for the consumer, {"messages":[{"id","brandId","message","createdAt"}]}. */
    private MockResponse pendingProactiveMessages(StubState.Consumer consumer, String consumerId) throws JSONException {
        if (!consumer.id.equals(consumerId)) {
            return text(403, "Not this consumer");
        }
        return json(200, new JSONObject().put("messages", new JSONArray(consumer.pendingProactiveMessages)));
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
                .setBody(body.toString());
    }

    private static MockResponse text(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain").setBody(body);
    }

    /** Runs the stub on its own: args [brandId...] (default "demo"); prints its domain and trust store. */
    public static void main(String[] args) throws Exception {
        StubServer stub = start();
        for (String brandId : args.length > 0 ? args : new String[]{"demo"}) {
            stub.addBrand(brandId);
            System.out.println("brand " + brandId + ": socket " + stub.socketUrl(brandId));
        }
        System.out.println("LPTag domain (every service domain): " + stub.domain());
        System.out.println("trust store (PKCS12, password " + TRUST_STORE_PASSWORD + "): " + stub.trustStorePath());
        System.out.println("certificate pin: " + stub.certificatePin());
        Thread.currentThread().join();
    }
}
