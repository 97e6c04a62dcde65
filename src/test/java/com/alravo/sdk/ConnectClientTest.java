package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectClientTest {
    private static ConnectClient client(String issuer) throws AlraVoException {
        ConnectClient.Options o = new ConnectClient.Options();
        o.clientId = "shop";
        o.clientSecret = "s3cret";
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
        assertEquals(43, p.codeVerifier.length());
        assertEquals(ConnectClient.pkceChallenge(p.codeVerifier), p.codeChallenge);
        assertTrue(!p.state.equals(c.createPkce().state));

        String url = c.authorizationUrl(List.of("profile", "terminals"), p.state, p.codeChallenge);
        assertEquals("https://id.example/oauth/authorize?response_type=code&client_id=shop"
                + "&redirect_uri=https%3A%2F%2Fshop.example%2Fcb%3Fx%3D1&scope=profile+terminals&state=" + p.state
                + "&code_challenge=" + p.codeChallenge + "&code_challenge_method=S256", url);
        AlraVoException e = assertThrows(AlraVoException.class, () -> c.authorizationUrl(" ", "s", "c"));
        assertEquals(-2, e.getCode());
        assertEquals("scope", e.getDetails().get("field").getAsString());
    }

    @Test
    void callbackValidation() throws Exception {
        ConnectClient c = client("https://id.example");
        ConnectClient.Callback cb = c.validateCallback(
                "https://shop.example/cb?code=a%2Bb&state=st&iss=https%3A%2F%2Fid.example#frag", "st");
        assertEquals("a+b", cb.code);
        assertEquals("https://id.example", cb.iss);
        assertEquals("c1", c.validateCallback(Map.of("code", List.of("c1", "c2"), "state", "st",
                "iss", "https://id.example"), "st").code);

        assertCode(c, "code=a&state=other&iss=https://id.example", "STATE_MISMATCH");
        assertCode(c, "code=a&state=st&iss=https://evil.example", "ISSUER_MISMATCH");
        assertCode(c, "state=st&iss=https://id.example", "MISSING_CODE");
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
}
