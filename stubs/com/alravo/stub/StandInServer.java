/*
 * A plain stand-in for the three AlraVo services the SDK calls: the payment gateway (/health,
 * /v2/...), Connect's OAuth sign-in (/oauth/authorize, /api/v1/oauth/..., /api/v1/connect/...) and
 * the installments plugin API (/api/v1/plugin/installments/...). It is NOT the real service: it
 * binds 127.0.0.1 only, keeps its state in memory, and answers from what it was sent and stored,
 * so that the SDK can be tried and tested here. Installment plans come from
 * stubs/installments.json (read from the working directory).
 */
package com.alravo.stub;

import com.alravo.sdk.AlraVoClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stand-in server; {@link #start(int)} it on a port (0 for a free one) and {@link #stop()} it. */
public final class StandInServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String[] LOGGED = {"Authorization", "Idempotency-Key", "X-Signature",
            "X-Signature-Version", "X-Timestamp", "X-Nonce"};

    private final HttpServer server;
    private final RSAPublicKey jwk;
    /** The last request and its body, for a test that checks what arrived. */
    public volatile HttpExchange last;
    public volatile String lastBody;

    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private final Map<String, String> paymentKeys = new HashMap<>();
    private final Map<Long, JsonObject> webhooks = new LinkedHashMap<>();
    private final Map<Long, JsonObject> refunds = new HashMap<>();
    private final Map<String, JsonObject> codes = new HashMap<>();
    private final Map<String, JsonObject> accessTokens = new HashMap<>();
    private final Map<String, JsonObject> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> terminals = new HashMap<>();
    private final Map<String, String> terminalKeys = new HashMap<>();
    private final Map<String, JsonObject> credentials = new HashMap<>();
    private final Map<Long, JsonObject> installments = new LinkedHashMap<>();
    private long nextId = 1;

    /** A reply that ends the request: thrown by the handlers for every error status. */
    private static final class Reply extends RuntimeException {
        final int status;
        final JsonObject body;
        String location;

        Reply(int status, JsonObject body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private StandInServer(int port) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        jwk = (RSAPublicKey) gen.generateKeyPair().getPublic();
        for (JsonElement plan : JsonParser.parseString(Files.readString(Path.of("stubs", "installments.json")))
                .getAsJsonArray()) {
            for (JsonElement row : plan.getAsJsonObject().getAsJsonArray("installments")) {
                JsonObject r = row.getAsJsonObject();
                r.add("mobile", plan.getAsJsonObject().get("mobile"));
                r.add("planNumber", plan.getAsJsonObject().get("planNumber"));
                installments.put(r.get("installmentId").getAsLong(), r);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) throws Exception {
        StandInServer s = new StandInServer(port);
        s.server.start();
        return s;
    }

    /** @return the base URL, such as {@code http://127.0.0.1:8089}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("AlraVo stand-in (not the real service) on " + s.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder(method).append(' ').append(path);
        if (rawQuery != null) {
            line.append('?').append(rawQuery);
        }
        for (String name : LOGGED) {
            String v = ex.getRequestHeaders().getFirst(name);
            if (v != null) {
                line.append(" | ").append(name).append(": ").append(v);
            }
        }
        System.out.println(line);
        last = ex;
        lastBody = body;

        Reply reply;
        try {
            Map<String, String> query = form(rawQuery);
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/v2/") || path.equals("/health")) {
                reply = gateway(method, path, query, json(body), ex.getRequestHeaders(), base);
            } else if (path.startsWith("/api/v1/plugin/installments/")) {
                reply = installments(method, path.substring(27), query, json(body), ex.getRequestHeaders());
            } else {
                reply = connect(method, path, query, body, ex.getRequestHeaders(), base);
            }
        } catch (Reply r) {
            reply = r;
        } catch (RuntimeException e) {
            reply = flat(500, "INTERNAL_ERROR", String.valueOf(e));
        }
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        byte[] out = reply.body == null ? new byte[0] : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    // ---------------------------------------------------------------- gateway

    private Reply gateway(String method, String path, Map<String, String> q, JsonObject in, Headers h,
                          String base) {
        if (path.equals("/health")) {
            JsonObject health = new JsonObject();
            health.addProperty("status", "ok");
            health.addProperty("timestamp", now());
            health.addProperty("version", "stand-in");
            return new Reply(200, health);
        }
        if (!hasBearer(h)) {
            throw envelope(401, "UNAUTHORIZED", "توکن دسترسی ارسال نشده است.");
        }
        String[] p = path.substring(4).split("/");
        String route = method + " " + (p.length == 1 || p[0].matches("reports|webhooks") ? String.join("/", p)
                : p[0] + "/*" + (p.length > 2 ? "/" + p[2] : ""));
        String id = p.length > 1 ? decode(p[1]) : null;
        switch (route) {
            case "POST payments": return createPayment(in, h.getFirst("Idempotency-Key"), base);
            case "GET payments/*": return ok(200, "transaction", payment(id));
            case "POST payments/*/cancel":
            case "PUT payments/*/cancel": return cancel(payment(id));
            case "POST verifications": return ok(200, "verification", verify(payment(text(in, "authority", true))));
            case "GET verifications/*": return verification(payment(id));
            case "POST verifications/*/retry": return retry(payment(id));
            case "GET transactions": return listTransactions(q);
            case "GET transactions/*": return ok(200, "transaction", payment(id));
            case "GET reports/daily": return ok(200, null, report("date", q));
            case "GET reports/monthly": return ok(200, null, report("month", q));
            case "POST webhooks/subscribe": return subscribe(in);
            case "POST webhooks/unsubscribe": return unsubscribe(in);
            case "GET webhooks/events": return webhookEvents();
            case "POST refunds": return refund(in);
            case "POST refunds/*/process": return processRefund(id);
            default: throw envelope(404, "NOT_FOUND", "مسیر یافت نشد.");
        }
    }

    private Reply createPayment(JsonObject in, String key, String base) {
        if (key != null && paymentKeys.containsKey(key)) {
            return ok(201, "transaction", payments.get(paymentKeys.get(key)));
        }
        long amount = positive(in, "amount");
        JsonObject tx = new JsonObject();
        String authority = "A" + random();
        tx.addProperty("authority", authority);
        tx.addProperty("gateway_url", base + "/startpay/" + authority);
        tx.addProperty("amount", amount);
        tx.addProperty("order_id", text(in, "order_id", true));
        tx.addProperty("callback_url", text(in, "callback_url", true));
        for (String optional : new String[]{"mobile", "description", "card_number", "client_ip"}) {
            if (in.has(optional)) {
                tx.add(optional, in.get(optional));
            }
        }
        tx.addProperty("status", "pending");
        tx.addProperty("created_at", now());
        tx.addProperty("expires_at", Instant.now().plus(15, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
        payments.put(authority, tx);
        if (key != null) {
            paymentKeys.put(key, authority);
        }
        return ok(201, "transaction", tx);
    }

    private JsonObject payment(String authority) {
        JsonObject tx = payments.get(authority);
        if (tx == null) {
            throw envelope(404, "NOT_FOUND", "تراکنش یافت نشد.");
        }
        return tx;
    }

    private static boolean hasStatus(JsonObject tx, String status) {
        return status.equals(tx.get("status").getAsString());
    }

    private Reply cancel(JsonObject tx) {
        if (hasStatus(tx, "verified")) {
            throw envelope(409, "INVALID_STATE", "تراکنش تأییدشده قابل لغو نیست.");
        }
        tx.addProperty("status", "cancelled");
        tx.addProperty("updated_at", now());
        return ok(200, "transaction", tx);
    }

    private JsonObject verify(JsonObject tx) {
        if (hasStatus(tx, "cancelled")) {
            throw envelope(409, "INVALID_STATE", "تراکنش لغو شده است.");
        }
        if (!hasStatus(tx, "verified")) {
            tx.addProperty("status", "verified");
            tx.addProperty("ref_id", String.valueOf(100000 + nextId++));
            tx.addProperty("verified_at", now());
        }
        JsonObject v = new JsonObject();
        for (String k : new String[]{"ref_id", "authority", "amount", "verified_at"}) {
            v.add(k, tx.get(k));
        }
        return v;
    }

    private Reply verification(JsonObject tx) {
        if (hasStatus(tx, "verified")) {
            return ok(200, "verification", verify(tx));
        }
        return new Reply(200, state(tx, "تراکنش هنوز تأیید نشده است."));
    }

    private Reply retry(JsonObject tx) {
        if (hasStatus(tx, "cancelled")) {
            return new Reply(409, state(tx, "تراکنش لغو شده است."));
        }
        return ok(200, "verification", verify(tx));
    }

    /** A {@code success:false} envelope (status_code 409) with the payment's state in {@code data} and no error. */
    private static JsonObject state(JsonObject tx, String message) {
        JsonObject data = new JsonObject();
        data.add("authority", tx.get("authority"));
        data.add("status", tx.get("status"));
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("status_code", 409);
        r.addProperty("message", message);
        r.add("data", data);
        return r;
    }

    private Reply listTransactions(Map<String, String> q) {
        String from = required(q, "from_date");
        String to = required(q, "to_date");
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("per_page", "10")));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject tx : payments.values()) {
            String day = tx.get("created_at").getAsString().substring(0, 10);
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0
                    && (!q.containsKey("status") || hasStatus(tx, q.get("status")))) {
                found.add(tx);
            }
        }
        JsonArray rows = new JsonArray();
        found.stream().skip((long) (page - 1) * perPage).limit(perPage).forEach(rows::add);
        JsonObject pagination = new JsonObject();
        pagination.addProperty("current_page", page);
        pagination.addProperty("per_page", perPage);
        pagination.addProperty("total", found.size());
        pagination.addProperty("last_page", Math.max(1, (found.size() + perPage - 1) / perPage));
        JsonObject data = new JsonObject();
        data.add("transactions", rows);
        data.add("pagination", pagination);
        return ok(200, null, data);
    }

    /** Counts and sums of the payments whose created_at starts with the given day or month. */
    private JsonObject report(String name, Map<String, String> q) {
        String prefix = required(q, name);
        JsonObject data = new JsonObject();
        data.addProperty(name, prefix);
        long count = 0, amount = 0, verifiedCount = 0, verifiedAmount = 0;
        for (JsonObject tx : payments.values()) {
            if (tx.get("created_at").getAsString().startsWith(prefix + (prefix.length() == 7 ? "-" : "T"))) {
                count++;
                amount += tx.get("amount").getAsLong();
                if (tx.has("ref_id")) {
                    verifiedCount++;
                    verifiedAmount += tx.get("amount").getAsLong();
                }
            }
        }
        data.addProperty("total_count", count);
        data.addProperty("total_amount", amount);
        data.addProperty("successful_count", verifiedCount);
        data.addProperty("successful_amount", verifiedAmount);
        return data;
    }

    private Reply subscribe(JsonObject in) {
        String url = text(in, "url", true);
        JsonElement events = in.get("events");
        if (events == null || !events.isJsonArray() || events.getAsJsonArray().isEmpty()) {
            throw invalid("events", "فهرست رویدادها الزامی است.");
        }
        for (JsonElement e : events.getAsJsonArray()) {
            if (!AlraVoClient.WEBHOOK_EVENTS.contains(e.getAsString())) {
                throw invalid("events", "رویداد نامعتبر: " + e.getAsString());
            }
        }
        JsonObject hook = webhooks.values().stream()
                .filter(w -> w.get("url").getAsString().equals(url)).findFirst().orElse(null);
        int status = hook == null ? 201 : 200;
        if (hook == null) {
            hook = new JsonObject();
            hook.addProperty("id", nextId++);
            hook.addProperty("url", url);
            hook.addProperty("created_at", now());
            webhooks.put(hook.get("id").getAsLong(), hook);
        }
        hook.add("events", events);
        String secret = text(in, "secret", false);
        if (secret != null || !hook.has("secret")) {
            hook.addProperty("secret", secret != null ? secret : random());
        }
        if (in.has("description")) {
            hook.add("description", in.get("description"));
        }
        hook.addProperty("is_active", true);
        return ok(status, "webhook", hook);
    }

    private Reply unsubscribe(JsonObject in) {
        if (webhooks.remove(positive(in, "webhook_id")) == null) {
            throw envelope(404, "NOT_FOUND", "وب‌هوک یافت نشد.");
        }
        return ok(200, null, new JsonObject());
    }

    private Reply webhookEvents() {
        JsonObject events = new JsonObject();
        for (String name : AlraVoClient.WEBHOOK_EVENTS) {
            events.addProperty(name, name.replace('.', ' '));
        }
        JsonObject requirements = new JsonObject();
        requirements.addProperty("method", "POST");
        requirements.addProperty("content_type", "application/json");
        requirements.addProperty("scheme", "https");
        JsonObject data = new JsonObject();
        data.add("events", events);
        data.add("webhook_requirements", requirements);
        return ok(200, null, data);
    }

    private Reply refund(JsonObject in) {
        JsonObject tx = payment(text(in, "authority", true));
        String reason = text(in, "reason", true);
        if (!hasStatus(tx, "verified")) {
            throw envelope(409, "INVALID_STATE", "فقط تراکنش تأییدشده قابل استرداد است.");
        }
        long paid = tx.get("amount").getAsLong();
        long amount = in.has("amount") ? positive(in, "amount") : paid;
        if (amount > paid) {
            throw invalid("amount", "مبلغ استرداد از مبلغ پرداخت بیشتر است.");
        }
        JsonObject refund = new JsonObject();
        refund.addProperty("id", nextId++);
        refund.addProperty("authority", tx.get("authority").getAsString());
        refund.addProperty("amount", amount);
        refund.addProperty("reason", reason);
        if (in.has("description")) {
            refund.add("description", in.get("description"));
        }
        refund.addProperty("status", "pending");
        refund.addProperty("created_at", now());
        refunds.put(refund.get("id").getAsLong(), refund);
        return ok(201, "refund", refund);
    }

    private Reply processRefund(String id) {
        JsonObject refund = id.matches("\\d{1,18}") ? refunds.get(Long.parseLong(id)) : null;
        if (refund == null) {
            throw envelope(404, "NOT_FOUND", "درخواست استرداد یافت نشد.");
        }
        boolean first = hasStatus(refund, "pending");
        refund.addProperty("status", first ? "processing" : "completed");
        return ok(first ? 202 : 200, null, refund);
    }

    private static Reply ok(int status, String key, JsonObject value) {
        JsonObject data = value;
        if (key != null) {
            data = new JsonObject();
            data.add(key, value);
        }
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("status_code", status);
        r.addProperty("message", "عملیات موفق");
        r.add("data", data);
        r.add("meta", meta());
        return new Reply(status, r);
    }

    private static Reply envelope(int status, String code, String message) {
        return envelope(status, code, message, new JsonObject());
    }

    private static Reply envelope(int status, String code, String message, JsonObject details) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("type", code);
        error.addProperty("message", message);
        error.add("details", details);
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("status_code", status);
        r.addProperty("message", message);
        r.add("error", error);
        r.add("meta", meta());
        return new Reply(status, r);
    }

    private static Reply invalid(String field, String message) {
        JsonObject details = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        details.add(field, messages);
        return envelope(422, "VALIDATION_ERROR", message, details);
    }

    private static JsonObject meta() {
        JsonObject meta = new JsonObject();
        meta.addProperty("request_id", UUID.randomUUID().toString());
        return meta;
    }

    private static String text(JsonObject in, String key, boolean required) {
        JsonElement e = in.get(key);
        String s = e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        if (required && (s == null || s.isEmpty())) {
            throw invalid(key, "پارامتر «" + key + "» الزامی است.");
        }
        return s == null || s.isEmpty() ? null : s;
    }

    private static long positive(JsonObject in, String key) {
        String s = text(in, key, true);
        if (!s.matches("\\d{1,18}") || Long.parseLong(s) <= 0) {
            throw invalid(key, "پارامتر «" + key + "» باید عدد صحیح مثبت باشد.");
        }
        return Long.parseLong(s);
    }

    private static String required(Map<String, String> q, String key) {
        String s = q.get(key);
        if (s == null || s.isEmpty()) {
            throw invalid(key, "پارامتر «" + key + "» الزامی است.");
        }
        return s;
    }

    // ---------------------------------------------------------------- Connect

    private Reply connect(String method, String path, Map<String, String> q, String body, Headers h, String base) {
        switch (method + " " + path) {
            case "GET /oauth/authorize": return authorize(q, base);
            case "POST /api/v1/oauth/token": return token(form(body), h);
            case "POST /api/v1/oauth/revoke": {
                Map<String, String> f = form(body);
                clientId(f, h);
                accessTokens.remove(f.get("token"));
                refreshTokens.remove(f.get("token"));
                return new Reply(200, null);
            }
            case "GET /api/v1/oauth/jwks.json": return jwks();
            case "GET /api/v1/connect/me": return new Reply(200, profile(h));
            case "POST /api/v1/connect/terminals": profile(h); return createTerminal(json(body));
            default: break;
        }
        String[] p = path.startsWith("/api/v1/connect/terminals/") ? path.substring(26).split("/") : new String[0];
        if (p.length == 1 && method.equals("GET")) {
            profile(h);
            return new Reply(200, terminal(decode(p[0])));
        }
        if (p.length == 2 && p[1].equals("credentials") && method.equals("POST")) {
            profile(h);
            return terminalCredentials(decode(p[0]), json(body));
        }
        throw flat(404, "NOT_FOUND", "مسیر یافت نشد.");
    }

    private Reply authorize(Map<String, String> q, String base) {
        for (String key : new String[]{"client_id", "redirect_uri", "scope", "state", "code_challenge"}) {
            if (q.getOrDefault(key, "").isEmpty()) {
                throw oauth(400, "invalid_request", "پارامتر «" + key + "» الزامی است.");
            }
        }
        if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method"))) {
            throw oauth(400, "invalid_request", "فقط response_type=code با PKCE S256 پشتیبانی می‌شود.");
        }
        JsonObject grant = new JsonObject();
        for (String key : new String[]{"client_id", "redirect_uri", "scope", "code_challenge"}) {
            grant.addProperty(key, q.get(key));
        }
        String code = random();
        codes.put(code, grant);
        String redirect = q.get("redirect_uri");
        Reply r = new Reply(302, null);
        r.location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + encode(code)
                + "&state=" + encode(q.get("state")) + "&iss=" + encode(base);
        return r;
    }

    private Reply token(Map<String, String> f, Headers h) {
        String client = clientId(f, h);
        String grantType = f.getOrDefault("grant_type", "");
        JsonObject grant;
        String scope;
        if (grantType.equals("authorization_code")) {
            grant = codes.remove(f.getOrDefault("code", ""));
            if (grant == null || !grant.get("redirect_uri").getAsString().equals(f.get("redirect_uri"))) {
                throw oauth(400, "invalid_grant", "کد مجوز نامعتبر یا مصرف‌شده است.");
            }
            if (!challenge(f.getOrDefault("code_verifier", "")).equals(grant.get("code_challenge").getAsString())) {
                throw oauth(400, "invalid_grant", "code_verifier با code_challenge نمی‌خواند.");
            }
            scope = grant.get("scope").getAsString();
        } else if (grantType.equals("refresh_token")) {
            grant = refreshTokens.remove(f.getOrDefault("refresh_token", ""));
            if (grant == null) {
                throw oauth(400, "invalid_grant", "refresh_token نامعتبر است.");
            }
            scope = f.getOrDefault("scope", grant.get("scope").getAsString());
        } else {
            throw oauth(400, "unsupported_grant_type", "grant_type پشتیبانی نمی‌شود.");
        }
        if (!grant.get("client_id").getAsString().equals(client)) {
            throw oauth(400, "invalid_grant", "این grant متعلق به کلاینت دیگری است.");
        }
        JsonObject issued = new JsonObject();
        issued.addProperty("client_id", client);
        issued.addProperty("scope", scope);
        JsonObject r = new JsonObject();
        r.addProperty("access_token", random());
        r.addProperty("token_type", "Bearer");
        r.addProperty("expires_in", 3600);
        r.addProperty("refresh_token", random());
        r.addProperty("scope", scope);
        accessTokens.put(r.get("access_token").getAsString(), issued);
        refreshTokens.put(r.get("refresh_token").getAsString(), issued);
        return new Reply(200, r);
    }

    /** The client of a token request: HTTP Basic (both parts form-decoded) or client_secret_post. */
    private static String clientId(Map<String, String> f, Headers h) {
        String id = f.get("client_id");
        String secret = f.get("client_secret");
        String auth = h.getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            id = colon < 0 ? null : decode(pair.substring(0, colon));
            secret = colon < 0 ? null : decode(pair.substring(colon + 1));
        }
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) {
            throw oauth(401, "invalid_client", "احراز هویت کلاینت ناموفق بود.");
        }
        return id;
    }

    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply jwks() {
        JsonObject key = new JsonObject();
        key.addProperty("kty", "RSA");
        key.addProperty("use", "sig");
        key.addProperty("alg", "RS256");
        key.addProperty("kid", "stand-in-" + Integer.toHexString(jwk.getModulus().hashCode()));
        key.addProperty("n", base64Url(jwk.getModulus()));
        key.addProperty("e", base64Url(jwk.getPublicExponent()));
        JsonArray keys = new JsonArray();
        keys.add(key);
        JsonObject r = new JsonObject();
        r.add("keys", keys);
        return new Reply(200, r);
    }

    /** Base64url of the unsigned big-endian bytes, as a JWK writes n and e. */
    private static String base64Url(BigInteger n) {
        byte[] b = n.toByteArray();
        int skip = b.length > 1 && b[0] == 0 ? 1 : 0;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(b, skip, b.length));
    }

    /** The profile of the request's live Bearer access token; 401 otherwise. */
    private JsonObject profile(Headers h) {
        String auth = h.getFirst("Authorization");
        JsonObject token = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (token == null) {
            throw oauth(401, "invalid_token", "توکن دسترسی نامعتبر یا ابطال‌شده است.");
        }
        JsonObject profile = token.deepCopy();
        profile.addProperty("id", "merchant-" + token.get("client_id").getAsString());
        return profile;
    }

    private Reply createTerminal(JsonObject in) {
        String key = text(in, "idempotencyKey", true);
        if (terminalKeys.containsKey(key)) {
            return new Reply(200, terminals.get(terminalKeys.get(key)));
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", "trm-" + nextId++);
        t.addProperty("domain", text(in, "domain", true));
        t.addProperty("storeName", text(in, "storeName", true));
        t.addProperty("taxPayerCode", text(in, "taxPayerCode", false));
        t.addProperty("status", "active");
        terminals.put(t.get("id").getAsString(), t);
        terminalKeys.put(key, t.get("id").getAsString());
        return new Reply(201, t);
    }

    private JsonObject terminal(String id) {
        JsonObject t = terminals.get(id);
        if (t == null) {
            throw flat(404, "NOT_FOUND", "ترمینال یافت نشد.");
        }
        return t;
    }

    /** The terminal's gateway token, kept until rotateIfExists; a signature key only when asked. */
    private Reply terminalCredentials(String id, JsonObject in) {
        terminal(id);
        boolean withKey = in.has("withSignatureKey") && in.get("withSignatureKey").getAsBoolean();
        JsonObject c = credentials.get(id);
        if (c == null || in.has("rotateIfExists") && in.get("rotateIfExists").getAsBoolean()) {
            c = new JsonObject();
            c.addProperty("accessToken", random());
            credentials.put(id, c);
        }
        if (withKey && !c.has("signatureKey")) {
            c.addProperty("signatureKey", random());
        }
        JsonObject r = new JsonObject();
        r.addProperty("terminalId", id);
        r.add("accessToken", c.get("accessToken"));
        if (withKey) {
            r.add("signatureKey", c.get("signatureKey"));
        }
        return new Reply(200, r);
    }

    private static Reply oauth(int status, String error, String description) {
        JsonObject r = new JsonObject();
        r.addProperty("error", error);
        r.addProperty("error_description", description);
        return new Reply(status, r);
    }

    // ---------------------------------------------------------------- installments

    private Reply installments(String method, String path, Map<String, String> q, JsonObject in, Headers h) {
        if (!hasBearer(h)) {
            throw flat(401, "UNAUTHORIZED", "کلید افزونهٔ اقساط ارسال نشده است.");
        }
        String[] p = path.substring(1).split("/");
        if (method.equals("GET") && path.equals("/open")) {
            String mobile = q.getOrDefault("mobile", "");
            if (!mobile.matches("09\\d{9}")) {
                throw flat(422, "VALIDATION_ERROR", "شمارهٔ موبایل نامعتبر است.");
            }
            JsonArray rows = new JsonArray();
            for (JsonObject row : installments.values()) {
                if (row.get("mobile").getAsString().equals(mobile) && !paid(row)) {
                    rows.add(openRow(row));
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("success", true);
            r.add("data", rows);
            return new Reply(200, r);
        }
        if (method.equals("POST") && p.length == 2 && p[1].equals("attach")) {
            return attach(p[0], in);
        }
        throw flat(404, "NOT_FOUND", "مسیر یافت نشد.");
    }

    private static boolean paid(JsonObject row) {
        return row.get("paidAmount").getAsLong() >= row.get("amount").getAsLong();
    }

    /** An unpaid row with its figures computed from amount, paidAmount, penalty and due date. */
    private static JsonObject openRow(JsonObject row) {
        JsonObject o = row.deepCopy();
        o.remove("mobile");
        long penalty = row.get("penaltyAmount").getAsLong();
        long payable = row.get("amount").getAsLong() - row.get("paidAmount").getAsLong()
                + (row.get("collectPenalty").getAsBoolean() ? penalty : 0);
        boolean overdue = LocalDate.parse(row.get("dueDate").getAsString()).isBefore(LocalDate.now(ZoneOffset.UTC));
        o.addProperty("status", overdue ? "overdue" : row.get("paidAmount").getAsLong() > 0 ? "partially_paid" : "pending");
        o.addProperty("payableAmount", payable);
        o.addProperty("penaltyOutstanding", penalty);
        return o;
    }

    private Reply attach(String id, JsonObject in) {
        JsonObject row = id.matches("\\d{1,18}") ? installments.get(Long.parseLong(id)) : null;
        if (row == null) {
            throw flat(404, "NOT_FOUND", "قسط یافت نشد.");
        }
        if (paid(row)) {
            throw flat(409, "ALREADY_PAID", "این قسط قبلاً پرداخت شده است.");
        }
        if (in.has("authority") == in.has("transactionId")) {
            throw flat(422, "VALIDATION_ERROR", "دقیقاً یکی از transactionId یا authority باید ارسال شود.");
        }
        String ref = in.has("authority") ? "authority" : "transactionId";
        row.add("paidAmount", row.get("amount"));
        JsonObject data = new JsonObject();
        data.add("id", row.get("installmentId"));
        data.addProperty("status", "paid");
        data.add("paidAmount", row.get("amount"));
        data.add(ref, in.get(ref));
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.add("data", data);
        return new Reply(200, r);
    }

    // ---------------------------------------------------------------- helpers

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean hasBearer(Headers h) {
        String auth = h.getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && !auth.substring(7).isBlank();
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A {@code {"success":false,"statusCode":N,"message":...,"code":...}} error. */
    private static Reply flat(int status, String code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("statusCode", status);
        r.addProperty("message", message);
        r.addProperty("code", code);
        return new Reply(status, r);
    }
}
