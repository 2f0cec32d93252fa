/*
 * Tests PKCE parameter generation against the stub server. GeneratePKCEParamsRequest finds the
 * brand's service hosts through LPTag, fetches the identity service's key, and returns a code
 * verifier, its challenge and the verifier encrypted for that service. setUp points LPTag at the
 * stub and initializes Infra, and tearDown clears that domain setting. generate runs one request
 * and returns whatever its callback delivered, either params or an error. The failure test breaks
 * one step at a time and checks the reason reported for each.
 */
package com.evdedex.infra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdedex.infra.Infra;
import com.evdedex.infra.callbacks.PKCEParamsCallBack;
import com.evdedex.infra.configuration.LptagEnvironment;
import com.evdedex.infra.model.PKCEParams;
import com.evdedex.infra.model.errors.PkceGenerateError;
import com.evdedex.infra.model.types.PkceGenerateFailureReason;
import com.evdedex.messaging.network.http.GeneratePKCEParamsRequest;
import com.evdedex.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** Job 11: GeneratePKCEParamsRequest -> LPTag -> JWKS -> PKCEUtils, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PkceParamsTest {

    private static final String BRAND = "brand-pkce";

    private StubServer stub;
    /**
     * The brand's service-to-host map from the stub. The failure test edits it and expects the
     * next lookup to see the change.
     */
    private Map<String, String> services;
    /**
     * Success and failure share this queue; each call site casts the result to the type it
     * expects.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        stub = StubClient.startStub(BRAND);
        services = stub.addBrand(BRAND);
        // Set before any request runs, so that LPTag lookups go to the stub.
        LptagEnvironment.setLptagDomain(stub.domain());
        Infra.instance.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so the stub's domain is not left set for other tests.
        LptagEnvironment.setLptagDomain(null);
        stub.close();
    }

    private Object generate(String brandId) throws InterruptedException {
        new GeneratePKCEParamsRequest(RuntimeEnvironment.getApplication(), brandId, null, new PKCEParamsCallBack() {
            @Override
            public void onPKCEGenerateSuccess(PKCEParams pkceParams) {
                results.add(pkceParams);
            }

            @Override
            public void onPKCEGenerateFailed(PkceGenerateError error) {
                results.add(error);
            }
        }).execute();
        return StubClient.next(results);
    }

    @Test
    public void paramsFromTheBrandsIdpKey() throws Exception {
        PKCEParams params = (PKCEParams) generate(BRAND);

        // Recomputes the S256 challenge: the SHA-256 of the verifier's ASCII bytes,
        // base64url-encoded without padding.
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(params.getCodeVerifier().getBytes(StandardCharsets.US_ASCII)));
        assertEquals(challenge, params.getCodeChallenge());
        assertEquals("S256", params.getCodeChallengeMethod());
        // A 32-byte digest base64url-encoded without padding is 43 characters, and the verifier is
        // expected to have that length and alphabet.
        assertTrue(params.getCodeVerifier().matches("[A-Za-z0-9_-]{43}"));
        // The stub decrypts with the identity service's private key, so a match shows the verifier
        // was encrypted with the key fetched from that service.
        assertEquals(params.getCodeVerifier(), stub.decryptWithIdpKey(params.getEncryptedCodeVerifier()));
    }

    @Test
    public void eachFailedStepGivesItsReason() throws Exception {
        // LPTag answers 404 for a brand it does not know
        assertEquals(PkceGenerateFailureReason.CSDS_DOMAIN, ((PkceGenerateError) generate("unknown-brand")).getReason());

        // the identity service cannot be reached
        int closedPort;
        // Binding port 0 takes a free port. Closing the socket leaves nothing listening there, so
        // connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points idp at the closed port: the domain lookup succeeds, but fetching the key fails,
        // which is reported as LP_JWKS.
        services.put("idp", "localhost:" + closedPort);
        assertEquals(PkceGenerateFailureReason.LP_JWKS, ((PkceGenerateError) generate(BRAND)).getReason());

        // the brand has no identity service
        services.remove("idp");
        // With no idp entry, the failure comes at the domain step, reported as CSDS_DOMAIN just
        // like the unknown brand.
        assertEquals(PkceGenerateFailureReason.CSDS_DOMAIN, ((PkceGenerateError) generate(BRAND)).getReason());
    }
}
