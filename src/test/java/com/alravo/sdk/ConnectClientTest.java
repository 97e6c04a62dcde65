/*
 * Tests ConnectClient against the shared StandInServer: PKCE, authorization URLs, callback
 * validation, code exchange, refresh, revocation, JWKS and terminal calls. authorize() requests
 * the authorization URL, takes the 302 Location as a browser would and validates it, and signIn()
 * exchanges that code with the matching verifier, so later tests work with real tokens. The
 * options use a client id with a space and a secret with a colon so their encoding shows in URLs
 * and credentials. stand.last and stand.lastBody expose what the server received.
 */
package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alravo.stub.StandInServer;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectClientTest {
    private static StandInServer stand;

    @BeforeAll
    static void start() throws Exception {
        stand = StandInServer.start(0);
    }

    @AfterAll
    static void stop() {
        stand.stop();
    }

    private static ConnectClient client(String issuer) throws AlraVoException {
        return client(issuer, ConnectClient.AUTH_METHOD_BASIC);
    }

    /**
     * The issuer gets a trailing slash while callbacks carry iss without one, and validation still
     * accepts them; the redirect URI has its own query so its encoding inside the authorization
     * URL is checked.
     */
    private static ConnectClient client(String issuer, String authMethod) throws AlraVoException {
        ConnectClient.Options o = new ConnectClient.Options();
        o.clientId = "shop 1";
        o.clientSecret = "s3:cret";
        o.authMethod = authMethod;
        o.redirectUri = "https://shop.example/cb?x=1";
        o.issuer = issuer + "/";
        o.authorizeEndpoint = issuer + "/oauth/authorize";
        return new ConnectClient(o);
    }

    @Test
    void pkceAndAuthorizationUrl() throws Exception {
        // RFC 7636 appendix B example.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                ConnectClient.pkceChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        ConnectClient c = client("https://id.example");
        ConnectClient.Pkce p = c.createPkce();
        // 43 characters is 32 random bytes in unpadded URL-safe Base64.
        assertEquals(43, p.codeVerifier.length());
        assertEquals(ConnectClient.pkceChallenge(p.codeVerifier), p.codeChallenge);
        // Each createPkce() call gives a new state.
        assertTrue(!p.state.equals(c.createPkce().state));

        String url = c.authorizationUrl(List.of("profile", "terminals"), p.state, p.codeChallenge);
        // Parameters come in a fixed order and form-encoded: the space in "shop 1" becomes +, the
        // scopes are joined by a space, and the redirect URI is percent-encoded whole.
        assertEquals("https://id.example/oauth/authorize?response_type=code&client_id=shop+1"
                + "&redirect_uri=https%3A%2F%2Fshop.example%2Fcb%3Fx%3D1&scope=profile+terminals&state=" + p.state
                + "&code_challenge=" + p.codeChallenge + "&code_challenge_method=S256", url);
        // A blank scope string fails with -2 and names scope in details.field.
        AlraVoException e = assertThrows(AlraVoException.class, () -> c.authorizationUrl(" ", "s", "c"));
        assertEquals(-2, e.getCode());
        assertEquals("scope", e.getDetails().get("field").getAsString());
    }

    @Test
    void callbackValidation() throws Exception {
        ConnectClient c = client("https://id.example");
        // Values are percent-decoded, so a%2Bb gives a+b, and the fragment is ignored.
        ConnectClient.Callback cb = c.validateCallback(
                "https://shop.example/cb?code=a%2Bb&state=st&iss=https%3A%2F%2Fid.example#frag", "st");
        assertEquals("a+b", cb.code);
        assertEquals("https://id.example", cb.iss);
        // In the map form a repeated code takes its first value.
        assertEquals("c1", c.validateCallback(Map.of("code", List.of("c1", "c2"), "state", "st",
                "iss", "https://id.example"), "st").code);

        assertCode(c, "code=a&state=other&iss=https://id.example", "STATE_MISMATCH");
        assertCode(c, "code=a&state=st&iss=https://evil.example", "ISSUER_MISMATCH");
        assertCode(c, "state=st&iss=https://id.example", "MISSING_CODE");
        // An OAuth error in the callback is thrown with the error as code string and oauthError,
        // and the decoded error_description as the message.
        AlraVoException e = assertCode(c, "error=access_denied&error_description=%D9%84%D8%BA%D9%88"
                + "&state=st&iss=https://id.example", "access_denied");
        assertEquals("access_denied", e.getOauthError());
        assertEquals("لغو", e.getMessage());
    }

    private static AlraVoException assertCode(ConnectClient c, String query, String code) {
        AlraVoException e = assertThrows(AlraVoException.class, () -> c.validateCallback(query, "st"));
        assertEquals(code, e.getCodeString());
        return e;
    }

    /** Authorizes at the stand-in and follows its 302 as a browser would; returns the validated code. */
    private static String authorize(ConnectClient c, ConnectClient.Pkce p) throws Exception {
        String url = c.authorizationUrl(List.of("profile", "terminals"), p.state, p.codeChallenge);
        // HttpClient's default redirect policy does not follow redirects, so the 302 itself and
        // its Location come back.
        HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding());
        assertEquals(302, redirect.statusCode());
        return c.validateCallback(redirect.headers().firstValue("Location").orElseThrow(), p.state).code;
    }

    private static JsonObject signIn(ConnectClient c) throws Exception {
        ConnectClient.Pkce p = c.createPkce();
        return c.exchangeCode(authorize(c, p), p.codeVerifier);
    }

    @ParameterizedTest
    @ValueSource(strings = {ConnectClient.AUTH_METHOD_BASIC, ConnectClient.AUTH_METHOD_POST})
    void signInFlow(String authMethod) throws Exception {
        ConnectClient c = client(stand.baseUrl(), authMethod);
        JsonObject tokens = signIn(c);
        String basic = stand.last.getRequestHeaders().getFirst("Authorization");
        if (authMethod.equals(ConnectClient.AUTH_METHOD_BASIC)) {
            // substring(6) drops "Basic "; the client id and secret are form-encoded before being
            // joined with a colon, so "shop 1" and "s3:cret" decode as shop+1:s3%3Acret.
            assertEquals("shop+1:s3%3Acret", new String(Base64.getDecoder().decode(basic.substring(6))));
        } else {
            // With the POST method there is no Authorization header and the same encoded
            // credentials are in the form body.
            assertTrue(basic == null && stand.lastBody.contains("&client_id=shop+1&client_secret=s3%3Acret"));
        }
        assertEquals("Bearer", tokens.get("token_type").getAsString());
        JsonObject me = c.me(tokens.get("access_token").getAsString());
        assertEquals("shop 1", me.get("client_id").getAsString());
        assertEquals("profile terminals", me.get("scope").getAsString());

        // Refreshing with a narrower scope list gives a token for profile alone.
        JsonObject renewed = c.refreshToken(tokens.get("refresh_token").getAsString(), List.of("profile"));
        assertEquals("profile", renewed.get("scope").getAsString());
        // The refresh token was spent by the refresh above, so using it again gives invalid_grant.
        AlraVoException reused = assertThrows(AlraVoException.class,
                () -> c.refreshToken(tokens.get("refresh_token").getAsString()));
        assertEquals("invalid_grant", reused.getOauthError());

        String access = renewed.get("access_token").getAsString();
        assertTrue(c.revokeToken(access));
        // A revoked access token is refused by me() with 401 and invalid_token.
        AlraVoException refused = assertThrows(AlraVoException.class, () -> c.me(access));
        assertEquals(401, refused.getHttpStatus());
        assertEquals("invalid_token", refused.getOauthError());
    }

    @Test
    void tokenErrors() throws Exception {
        ConnectClient c = client(stand.baseUrl());
        String code = authorize(c, c.createPkce());
        // The code is bound to the first PKCE challenge; a verifier from a new pair gives 400
        // invalid_grant.
        AlraVoException e = assertThrows(AlraVoException.class, () -> c.exchangeCode(code, c.createPkce().codeVerifier));
        assertEquals("invalid_grant", e.getOauthError());
        assertEquals(400, e.getHttpStatus());

        HttpExchange before = stand.last;
        // An empty access token fails with -2 and no request reaches the server.
        assertEquals(-2, assertThrows(AlraVoException.class, () -> c.me("")).getCode());
        assertSame(before, stand.last);
    }

    @Test
    void jwks() throws Exception {
        JsonObject key = client(stand.baseUrl()).jwks().getAsJsonArray("keys").get(0).getAsJsonObject();
        assertEquals("RSA", key.get("kty").getAsString());
        // The modulus decodes to 256 bytes, a 2048-bit RSA key.
        assertEquals(256, Base64.getUrlDecoder().decode(key.get("n").getAsString()).length);
        assertEquals("AQAB", key.get("e").getAsString());
    }

    @Test
    void terminals() throws Exception {
        ConnectClient c = client(stand.baseUrl());
        String access = signIn(c).get("access_token").getAsString();
        ConnectClient.TerminalParams p = new ConnectClient.TerminalParams();
        p.domain = "shop.example";
        p.storeName = "فروشگاه";
        p.idempotencyKey = "terminal-1";
        String id = c.createTerminal(access, p).get("id").getAsString();
        // The same idempotency key returns the same terminal id.
        assertEquals(id, c.createTerminal(access, p).get("id").getAsString());
        assertEquals("فروشگاه", c.getTerminal(access, id).get("storeName").getAsString());
        // An unknown terminal id gives 404.
        assertEquals(404, assertThrows(AlraVoException.class, () -> c.getTerminal(access, "trm-x")).getHttpStatus());

        JsonObject plain = c.getCredentials(access, id);
        assertFalse(plain.has("signatureKey"));
        // A third argument of true adds signatureKey and keeps the accessToken, and repeating the
        // call returns an equal object; a fourth argument of true issues a new accessToken and
        // signatureKey.
        JsonObject withKey = c.getCredentials(access, id, true, false);
        assertEquals(plain.get("accessToken"), withKey.get("accessToken"));
        assertEquals(withKey, c.getCredentials(access, id, true, false));
        JsonObject rotated = c.getCredentials(access, id, true, true);
        assertNotEquals(withKey.get("accessToken"), rotated.get("accessToken"));
        assertNotEquals(withKey.get("signatureKey"), rotated.get("signatureKey"));
    }
}
