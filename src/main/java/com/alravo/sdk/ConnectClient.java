package com.alravo.sdk;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * کلاینت AlraVo Connect (OAuth 2.0 Authorization Code + PKCE، محرمانه).
 *
 * <p>پس از callback، قبل از مبادلهٔ کد {@link #validateCallback} را صدا بزنید تا state و issuer بررسی شوند.
 */
public class ConnectClient {

    /** issuer پیش‌فرض و پایهٔ همهٔ endpointها. */
    public static final String CONNECT_ISSUER = "https://api-v2.alravo.com";

    /** endpoint پیش‌فرض صفحهٔ مجوز. */
    public static final String CONNECT_AUTHORIZE_ENDPOINT = "https://panel.alravo.com/oauth/authorize";

    /** تأیید کلاینت به‌صورت HTTP Basic (پیش‌فرض). */
    public static final String AUTH_METHOD_BASIC = "client_secret_basic";

    /** تأیید کلاینت در بدنهٔ فرم. */
    public static final String AUTH_METHOD_POST = "client_secret_post";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String issuer;
    private final String authorizeEndpoint;
    private final String authMethod;
    private final Duration timeout;

    public static class Options {
        public String clientId;
        public String clientSecret;
        public String redirectUri;
        /** اگر خالی باشد {@link #CONNECT_ISSUER}؛ اسلش‌های انتهایی حذف می‌شوند. */
        public String issuer;
        public String authorizeEndpoint;
        public String authMethod = AUTH_METHOD_BASIC;
        public int timeoutSeconds = 20;
    }

    /** @throws AlraVoException با code = -2 برای پیکربندی ناقص یا نامعتبر. */
    public ConnectClient(Options opts) throws AlraVoException {
        if (opts == null || Util.isEmpty(opts.clientId) || Util.isEmpty(opts.clientSecret)) {
            throw new AlraVoException(
                    "clientId و clientSecret الزامی‌اند (فقط کلاینت محرمانه پشتیبانی می‌شود).",
                    -2);
        }
        this.clientId = opts.clientId;
        this.clientSecret = opts.clientSecret;
        this.redirectUri = opts.redirectUri == null ? "" : opts.redirectUri;
        this.issuer = (Util.isEmpty(opts.issuer) ? CONNECT_ISSUER : opts.issuer).replaceAll("/+$", "");
        this.authorizeEndpoint = Util.isEmpty(opts.authorizeEndpoint) ? CONNECT_AUTHORIZE_ENDPOINT : opts.authorizeEndpoint;

        String method = Util.isEmpty(opts.authMethod) ? AUTH_METHOD_BASIC : opts.authMethod;
        // An empty authMethod falls back to basic. Any other unknown value is rejected with code
        // -2 at construction time, not later at request time.
        if (!AUTH_METHOD_BASIC.equals(method) && !AUTH_METHOD_POST.equals(method)) {
            throw new AlraVoException(
                    "authMethod باید client_secret_basic یا client_secret_post باشد.",
                    -2);
        }
        this.authMethod = method;
        // A zero or negative timeoutSeconds falls back to 20 seconds.
        this.timeout = Duration.ofSeconds(opts.timeoutSeconds > 0 ? opts.timeoutSeconds : 20);
    }

    public String getIssuer() {
        return issuer;
    }

    // ---------------------------------------------------------------- PKCE

    /** code_challenge = BASE64URL(SHA256(codeVerifier)) — روش S256. */
    public static String pkceChallenge(String codeVerifier) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // A null verifier hashes as an empty string instead of throwing. US-ASCII is used
            // because verifiers made by createPkce are base64url text.
            return Util.base64Url(sha.digest((codeVerifier == null ? "" : codeVerifier)
                    .getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static class Pkce {
        public String codeVerifier;
        public String codeChallenge;
        public String codeChallengeMethod = "S256";
        public String state;
    }

    /** codeVerifier و state را با CSPRNG بساز. هردو باید در سشن باقی بمانند. */
    public Pkce createPkce() {
        Pkce p = new Pkce();
        // 32 random bytes give a 43-character base64url string (256 bits), as Util.base64Url
        // omits padding. The state is generated the same way.
        p.codeVerifier = randomBase64Url(32);
        p.codeChallenge = pkceChallenge(p.codeVerifier);
        p.codeChallengeMethod = "S256";
        p.state = randomBase64Url(32);
        return p;
    }

    private static String randomBase64Url(int byteLen) {
        byte[] b = new byte[byteLen];
        RANDOM.nextBytes(b);
        return Util.base64Url(b);
    }

    // --------------------------------------------------- Authorize URL

    /** ساخت URL کامل مجوز از لیست scope. @throws AlraVoException */
    public String authorizationUrl(List<String> scopes, String state, String codeChallenge)
            throws AlraVoException {
        // Scopes are joined with single spaces. A null list becomes an empty string, which the
        // next overload rejects.
        String joined = scopes == null ? "" : String.join(" ", scopes);
        return authorizationUrl(joined, state, codeChallenge);
    }

    /** ساخت URL کامل مجوز. state و codeChallenge الزامی‌اند (PKCE اجباری است). */
    public String authorizationUrl(String scope, String state, String codeChallenge)
            throws AlraVoException {
        // A scope that is only whitespace counts as missing.
        scope = scope == null ? "" : scope.trim();
        if (scope.isEmpty()) {
            throw Util.invalid("scope", "حداقل یک scope لازم است.");
        }
        if (Util.isEmpty(state)) {
            throw Util.invalid("state", "state الزامی است.");
        }
        if (Util.isEmpty(codeChallenge)) {
            throw Util.invalid("codeChallenge", "codeChallenge الزامی است (PKCE اجباری است).");
        }
        // redirectUri is checked on every call, not in the constructor, because the constructor
        // turns null into "". A client without a redirect URI can still call refresh, revoke and
        // the bearer endpoints.
        if (redirectUri.isEmpty()) {
            throw Util.invalid("redirectUri", "redirectUri در سازنده تعیین نشده است.");
        }

        String[][] q = {
                {"response_type", "code"},
                {"client_id", clientId},
                {"redirect_uri", redirectUri},
                {"scope", scope},
                {"state", state},
                {"code_challenge", codeChallenge},
                {"code_challenge_method", "S256"},
        };
        StringBuilder qs = new StringBuilder();
        for (int i = 0; i < q.length; i++) {
            if (i > 0) {
                qs.append('&');
            }
            qs.append(Util.formEncode(q[i][0])).append('=').append(Util.formEncode(q[i][1]));
        }
        String base = authorizeEndpoint;
        // If the configured authorize endpoint already has a query, parameters are appended with
        // '&'; otherwise they start with '?'.
        base += base.contains("?") ? '&' : '?';
        return base + qs;
    }

    // ---------------------------------------------------- Callback

    public static class Callback {
        public String code;
        public String state;
        public String iss;
    }

    /**
     * callback اجازه را اعتبارسنجی کن: state باید با state نشست یکسان باشد (CSRF)، iss باید برابر
     * {@link #getIssuer()} باشد (در برابر mix-up) و در صورت وجود {@code error} رد کن.
     * @return {code, state, iss} @throws AlraVoException با code معتبر
     *         (ISSUER_MISMATCH | STATE_MISMATCH | MISSING_CODE)
     */
    public Callback validateCallback(String queryOrUrl, String expectedState) throws AlraVoException {
        return validate(parseQueryString(queryOrUrl), expectedState);
    }

    /** مثل {@link #validateCallback(String, String)} ولی پارامترها از قبل parse شده‌اند. */
    public Callback validateCallback(Map<String, ?> params, String expectedState) throws AlraVoException {
        Map<String, String> single = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getKey() == null) {
                    continue;
                }
                Object v = e.getValue();
                String s;
                // For multi-valued parameters only the first value is kept. An empty collection or
                // array counts as absent. A null key or a null value is dropped, so a missing
                // state or code fails in validate.
                if (v instanceof Collection) {
                    Iterator<?> it = ((Collection<?>) v).iterator();
                    s = it.hasNext() ? String.valueOf(it.next()) : null;
                } else if (v instanceof Object[]) {
                    Object[] arr = (Object[]) v;
                    s = arr.length > 0 ? String.valueOf(arr[0]) : null;
                } else {
                    s = v == null ? null : String.valueOf(v);
                }
                if (s != null) {
                    single.put(e.getKey(), s);
                }
            }
        }
        return validate(single, expectedState);
    }

    private Callback validate(Map<String, String> q, String expectedState) throws AlraVoException {
        String state = q.get("state");
        // A missing expected state, a missing returned state or a mismatch all fail the same way.
        // An empty session state can therefore never match an empty or absent callback state. The
        // comparison uses constantTimeEquals.
        if (Util.isEmpty(expectedState) || Util.isEmpty(state)
                || !Util.constantTimeEquals(state, expectedState)) {
            throw new AlraVoException("state بازگشتی با state نشست یکسان نیست.", "STATE_MISMATCH");
        }
        // The state and iss checks run before any error parameter is read. An error callback with
        // a wrong state or issuer is reported as STATE_MISMATCH or ISSUER_MISMATCH, never as the
        // provider's error code.
        String iss = q.get("iss");
        // iss باید دقیقاً برابر issuer همین کلاینت باشد (در برابر mix-up).
        if (iss == null || !iss.equals(issuer)) {
            AlraVoException e = new AlraVoException(
                    "صادرکنندهٔ (iss) پاسخ مجاز نیست.", "ISSUER_MISMATCH");
            JsonObject details = new JsonObject();
            details.addProperty("expected", issuer);
            details.addProperty("received", iss);
            e.setDetails(details);
            throw e;
        }
        // The OAuth error code becomes the exception code. error_description is used as the
        // message only when it is non-empty.
        String err = q.get("error");
        if (!Util.isEmpty(err)) {
            String desc = q.get("error_description");
            AlraVoException e = new AlraVoException(
                    Util.isEmpty(desc) ? err : desc, err);
            e.setOauthError(err);
            throw e;
        }
        String code = q.get("code");
        if (Util.isEmpty(code)) {
            throw new AlraVoException("پارامتر code در بازگشت وجود ندارد.", "MISSING_CODE");
        }
        Callback c = new Callback();
        c.code = code;
        c.state = state;
        c.iss = iss;
        return c;
    }

    /** رشتهٔ پرسش (با یا بدون {@code ?}) یا URL کامل تغییرمسیر را به یک Map تک‌مقداری تبدیل می‌کند. */
    static Map<String, String> parseQueryString(String input) {
        Map<String, String> out = new LinkedHashMap<>();
        if (input == null) {
            return out;
        }
        String s = input;
        // Everything up to and including the first '?' is dropped, so both a full redirect URL and
        // a bare query work. Input without '?' is treated as the query itself.
        int qm = s.indexOf('?');
        if (qm >= 0) {
            s = s.substring(qm + 1);
        }
        // The fragment is removed so that "#..." never becomes part of the last value.
        int hash = s.indexOf('#');
        if (hash >= 0) {
            s = s.substring(0, hash);
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            // For a repeated key the last occurrence wins, because put overwrites. A pair without
            // '=' maps to an empty string, so "code" alone yields code="" and validate rejects it
            // as MISSING_CODE.
            out.put(formDecode(k), formDecode(v));
        }
        return out;
    }

    private static String formDecode(String s) {
        try {
            // A malformed percent escape makes URLDecoder throw IllegalArgumentException. In that
            // case the raw text is returned instead of failing the whole parse.
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- Token exchange

    /** هدر HTTP Basic برای {@code clientId:clientSecret} (هر دو form-encode). */
    public String basicAuthHeader() {
        // Both parts are form-encoded before joining, so a ':' inside the client id or secret
        // cannot be mistaken for the separator.
        String raw = Util.formEncode(clientId) + ":" + Util.formEncode(clientSecret);
        return "Basic " + Base64.getEncoder().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    /** کد بازگشتی را با codeVerifier مبادله کن. @throws AlraVoException */
    public JsonObject exchangeCode(String code, String codeVerifier) throws AlraVoException {
        if (Util.isEmpty(code)) {
            throw Util.required("code");
        }
        if (Util.isEmpty(codeVerifier)) {
            throw Util.required("codeVerifier");
        }
        if (redirectUri.isEmpty()) {
            throw Util.invalid("redirectUri", "redirectUri در سازنده تعیین نشده است.");
        }
        List<String[]> fields = new ArrayList<>();
        fields.add(new String[]{"grant_type", "authorization_code"});
        fields.add(new String[]{"code", code});
        fields.add(new String[]{"redirect_uri", redirectUri});
        fields.add(new String[]{"code_verifier", codeVerifier});
        return form("/api/v1/oauth/token", fields);
    }

    /** refresh_token را عوض کن تا access/refresh token جدید بگیری. @throws AlraVoException */
    public JsonObject refreshToken(String refreshToken) throws AlraVoException {
        return refreshToken(refreshToken, null);
    }

    /** refresh_token را عوض کن؛ scope اختیاری است. @throws AlraVoException */
    public JsonObject refreshToken(String refreshToken, List<String> scopes) throws AlraVoException {
        if (Util.isEmpty(refreshToken)) {
            throw Util.required("refreshToken");
        }
        List<String[]> fields = new ArrayList<>();
        fields.add(new String[]{"grant_type", "refresh_token"});
        fields.add(new String[]{"refresh_token", refreshToken});
        // A null list and a list that joins to blank both send no scope field.
        if (scopes != null) {
            // scope فقط وقتی فرستاده می‌شود که بعد از trim خالی نباشد.
            String scope = String.join(" ", scopes).trim();
            if (!scope.isEmpty()) {
                fields.add(new String[]{"scope", scope});
            }
        }
        return form("/api/v1/oauth/token", fields);
    }

    /**
     * یک access/refresh token را ابطال کن.
     * @return همیشه true در صورت موفقیت. @throws AlraVoException
     */
    public boolean revokeToken(String token) throws AlraVoException {
        if (Util.isEmpty(token)) {
            throw Util.required("token");
        }
        List<String[]> fields = new ArrayList<>();
        fields.add(new String[]{"token", token});
        try {
            form("/api/v1/oauth/revoke", fields);
        } catch (AlraVoException e) {
            // A revocation answers 200 with an empty body (RFC 7009), which form reports as -31;
            // any 2xx is success.
            if (e.getHttpStatus() < 200 || e.getHttpStatus() >= 300) {
                throw e;
            }
        }
        // Any non-2xx response has thrown, so reaching this line means success. The response
        // body is discarded.
        return true;
    }

    /** JWKS را از {@code /oauth/jwks.json} بخوان. @throws AlraVoException */
    public JsonObject jwks() throws AlraVoException {
        return json("GET", "/api/v1/oauth/jwks.json", null, false, null);
    }

    // ---------------------------------------------------------------- Profile

    /** پروفایل را با Bearer access token برگردان. @throws AlraVoException */
    public JsonObject me(String accessToken) throws AlraVoException {
        return json("GET", "/api/v1/connect/me", accessToken, true, null);
    }

    // ---------------------------------------------------------------- Terminal

    public static class TerminalParams {
        public String domain;
        public String storeName;
        public String taxPayerCode;
        public String idempotencyKey;
    }

    /**
     * یک ترمینال بساز؛ اگر idempotencyKey خالی باشد یک UUID تصادفی استفاده می‌شود.
     * @throws AlraVoException
     */
    public JsonObject createTerminal(String accessToken, TerminalParams p) throws AlraVoException {
        if (p == null || Util.isEmpty(p.domain)) {
            throw Util.required("domain");
        }
        if (Util.isEmpty(p.storeName)) {
            throw Util.required("storeName");
        }
        JsonObject body = new JsonObject();
        body.addProperty("domain", p.domain);
        body.addProperty("storeName", p.storeName);
        body.addProperty("idempotencyKey",
                Util.isEmpty(p.idempotencyKey) ? UUID.randomUUID().toString() : p.idempotencyKey);
        if (!Util.isEmpty(p.taxPayerCode)) {
            body.addProperty("taxPayerCode", p.taxPayerCode);
        }
        return json("POST", "/api/v1/connect/terminals", accessToken, true, body);
    }

    /** یک ترمینال را با شناسه‌اش بخوان. @throws AlraVoException */
    public JsonObject getTerminal(String accessToken, String terminalId) throws AlraVoException {
        if (Util.isEmpty(terminalId)) {
            throw Util.required("terminalId");
        }
        // The terminal id is URI-encoded so that '/' or '?' in an id stays inside one path
        // segment.
        return json("GET", "/api/v1/connect/terminals/" + Util.encodeUriComponent(terminalId), accessToken, true, null);
    }

    /** credential یک ترمینال را بگیر (بدون کلید امضا و بدون rotate). @throws AlraVoException */
    public JsonObject getCredentials(String accessToken, String terminalId) throws AlraVoException {
        return getCredentials(accessToken, terminalId, false, false);
    }

    /**
     * مثل {@link #getCredentials(String, String)} ولی {@code withSignatureKey} و {@code rotateIfExists}
     * به‌صورت صریح مشخص می‌شوند. @throws AlraVoException
     */
    public JsonObject getCredentials(String accessToken, String terminalId, boolean withSignatureKey,
                                     boolean rotateIfExists) throws AlraVoException {
        if (Util.isEmpty(terminalId)) {
            throw Util.required("terminalId");
        }
        JsonObject body = new JsonObject();
        body.addProperty("withSignatureKey", withSignatureKey);
        body.addProperty("rotateIfExists", rotateIfExists);
        return json("POST", "/api/v1/connect/terminals/" + Util.encodeUriComponent(terminalId) + "/credentials",
                accessToken, true, body);
    }

    // ---------------------------------------------------------------- transport

    /** درخواست فرم POST به issuer با تأیید کلاینت طبق authMethod. */
    private JsonObject form(String path, List<String[]> fields) throws AlraVoException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "application/json");
        headers.put("User-Agent", Http.USER_AGENT);

        // The caller's list is copied so that appending client_id and client_secret in post mode
        // never changes it.
        List<String[]> bodyFields = new ArrayList<>(fields);
        // The secret is sent either in the Authorization header or in the body, never both. The
        // constructor guarantees that authMethod is one of the two constants.
        if (AUTH_METHOD_BASIC.equals(authMethod)) {
            headers.put("Authorization", basicAuthHeader());
        } else {
            bodyFields.add(new String[]{"client_id", clientId});
            bodyFields.add(new String[]{"client_secret", clientSecret});
        }

        StringBuilder body = new StringBuilder();
        for (String[] f : bodyFields) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(Util.formEncode(f[0])).append('=').append(Util.formEncode(f[1]));
        }

        Http.Response r = Http.send("POST", issuer + path, headers, body.toString(), timeout);
        return result(r);
    }

    private JsonObject json(String method, String path, String bearer, boolean authed, JsonObject body)
            throws AlraVoException {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", Http.USER_AGENT);
        if (authed) {
            // Authenticated calls without a token fail before any network request is made.
            if (Util.isEmpty(bearer)) {
                throw Util.required("accessToken");
            }
            headers.put("Authorization", "Bearer " + bearer);
        }
        String bodyStr = "";
        // Content-Type is set only when there is a body. GET requests send an empty body string.
        if (body != null) {
            bodyStr = Util.GSON.toJson(body);
            headers.put("Content-Type", "application/json");
        }
        Http.Response r = Http.send(method, issuer + path, headers, bodyStr, timeout);
        return result(r);
    }

    private static JsonObject result(Http.Response r) throws AlraVoException {
        if (r.status >= 200 && r.status < 300) {
            // A 2xx response whose JSON is not an object, such as an array, null or parse failure,
            // is reported with code -31.
            if (!(r.json instanceof JsonObject)) {
                throw new AlraVoException("پاسخ نامعتبر از سرور دریافت شد.",
                        -31, r.status, null, false);
            }
            return (JsonObject) r.json;
        }
        // Every non-2xx status is turned into an exception. The status, parsed body and retryAfter
        // are handed to Errors.fromResponse.
        throw Errors.fromResponse(r.status, r.json, r.retryAfter);
    }
}
