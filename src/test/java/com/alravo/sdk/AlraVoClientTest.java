/*
 * Exercises AlraVoClient end to end against a StandInServer started once on a free port and shared
 * by every test, and against a CannedServer where fixed replies are needed. Each test creates
 * payments through pay(), makes calls, then checks both the parsed results and what the server
 * received, read from stand.last and stand.lastBody. All tests share one server and JUnit fixes no
 * order among them, so each test uses its own amounts, and the report checks compare against a
 * baseline taken in the same test. failsLocally proves a call was refused before sending by
 * checking that stand.last did not change.
 */
package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alravo.stub.StandInServer;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class AlraVoClientTest {
    /**
     * Started in start() and stopped in stop(); its last and lastBody fields are read as the most
     * recent request, so assertions read them right after the call they check.
     */
    private static StandInServer stand;
    private static AlraVoClient client;
    /**
     * Today's date in UTC as yyyy-MM-dd, used as the list range and report day that should cover
     * the payments this run creates; substring(0, 7) of it gives the yyyy-MM month.
     */
    private static final String TODAY = LocalDate.now(ZoneOffset.UTC).toString();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 asks for any free port, so the URL is read back through baseUrl() rather than
        // built.
        stand = StandInServer.start(0);
        client = client(new AlraVoClient.Options());
    }

    @AfterAll
    static void stop() {
        stand.stop();
    }

    private static AlraVoClient client(AlraVoClient.Options o) {
        // A trailing slash is added here, while health() builds its client from the bare base URL,
        // so both forms reach the client.
        o.baseUrl = stand.baseUrl() + "/";
        return new AlraVoClient("merchant-token", o);
    }

    /**
     * orderId is derived from the amount, so 18000 gives order-18000, which transactions() reads
     * back from the stored record.
     */
    private static AlraVoClient.Transaction pay(AlraVoClient c, long amount, String key) throws AlraVoException {
        AlraVoClient.PaymentParams p = new AlraVoClient.PaymentParams();
        p.amount = amount;
        p.orderId = "order-" + amount;
        p.callbackUrl = "https://shop.example/cb?o=1";
        p.idempotencyKey = key;
        return c.createPayment(p);
    }

    /**
     * The exception message is passed as the failure text so a wrong code shows what the client
     * reported; getCodeString() is compared, so numeric codes are written as strings such as "-2".
     */
    private static AlraVoException fails(String code, Executable call) {
        AlraVoException e = assertThrows(AlraVoException.class, call);
        assertEquals(code, e.getCodeString(), e.getMessage());
        return e;
    }

    /** Asserts that the call throws and no request reached the stand-in. */
    private static AlraVoException failsLocally(String code, Executable call) {
        // Compared by identity: any request sent during the call would replace stand.last with a
        // new exchange.
        HttpExchange before = stand.last;
        AlraVoException e = fails(code, call);
        assertSame(before, stand.last);
        return e;
    }

    @Test
    void createPayment() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 12000, "key-1");
        assertEquals("pending", tx.status);
        assertEquals(12000L, tx.amount);
        assertEquals(client.paymentUrl(tx.authority), tx.gatewayUrl);
        assertNotNull(tx.expiresAt);
        // The same idempotency key must return the same authority, while a null key creates a new
        // payment.
        assertEquals(tx.authority, pay(client, 12000, "key-1").authority);
        assertFalse(tx.authority.equals(pay(client, 12000, null).authority));
        // An amount of 0 is reported with the missing-parameter message that Util.required builds,
        // not the positive-number one.
        AlraVoException e = failsLocally("-2", () -> pay(client, 0, null));
        assertEquals("پارامتر «amount» الزامی است.", e.getMessage());
        // A params object with only amount set must also be rejected with -2 before any request.
        failsLocally("-2", () -> client.createPayment(new AlraVoClient.PaymentParams() {{ amount = 5; }}));
    }

    @Test
    void getPaymentAndErrorMapping() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 13000, null);
        AlraVoClient.Transaction read = client.getPayment(tx.authority);
        // A successful read sets completed and carries the envelope's status_code.
        assertTrue(read.completed);
        assertEquals(200, read.statusCode);
        assertEquals(13000L, read.amount);
        // The authority contains / and ?, which the assertion below expects percent-encoded inside
        // one path segment, so they cannot add a path level or start a query.
        AlraVoException e = fails("NOT_FOUND", () -> client.getPayment("nope/?"));
        assertEquals(404, e.getHttpStatus());
        assertEquals("NOT_FOUND", e.getType());
        assertNotNull(e.getRequestId());
        assertTrue(stand.last.getRequestURI().getRawPath().endsWith("/payments/nope%2F%3F"));
    }

    @Test
    void cancelUsesPutInSandbox() throws Exception {
        AlraVoClient.Options o = new AlraVoClient.Options();
        o.sandbox = true;
        AlraVoClient sandbox = client(o);
        AlraVoClient.Transaction tx = pay(sandbox, 14000, null);
        // With sandbox on, a forced cancel goes out as PUT with the JSON body {"force":true}; the
        // default client below sends POST.
        AlraVoClient.CancelResult r = sandbox.cancelPayment(tx.authority, true);
        assertEquals("PUT", stand.last.getRequestMethod());
        assertEquals("{\"force\":true}", stand.lastBody);
        assertEquals(tx.authority, r.authority);
        // Read through the non-sandbox client; both clients talk to the same server, so the cancel
        // is visible there.
        assertEquals("cancelled", client.getPayment(tx.authority).status);

        AlraVoClient.Transaction verified = pay(client, 14001, null);
        client.verify(verified.authority, 14001);
        // A verified payment can no longer be cancelled: the server answers 409 with
        // INVALID_STATE.
        assertEquals(409, fails("INVALID_STATE", () -> client.cancelPayment(verified.authority)).getHttpStatus());
        assertEquals("POST", stand.last.getRequestMethod());
    }

    @Test
    void verifyChecksTheOrderAmount() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 15000, null);
        // details.expected holds the amount passed to verify and details.received the payment's
        // own amount, so 1500 against 15000 gives expected 1500 and received 15000.
        AlraVoException e = fails("AMOUNT_MISMATCH", () -> client.verify(tx.authority, 1500));
        assertEquals(1500, e.getDetails().get("expected").getAsLong());
        assertEquals(15000, e.getDetails().get("received").getAsLong());
        // The string overload trims spaces before parsing, so " 15000 " verifies like 15000.
        AlraVoClient.Verification v = client.verify(tx.authority, " 15000 ");
        assertTrue(v.verified);
        assertEquals(15000, v.amount);
        assertNotNull(v.refId);
        // Util.positiveLong(String) accepts only 1 to 19 digits, so a decimal fails with -2 before
        // sending.
        failsLocally("-2", () -> client.verify(tx.authority, "15000.5"));
    }

    @Test
    void verifyForOrder() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 16000, null);
        AlraVoClient.Transaction other = pay(client, 16001, null);
        // The callback's authority differs from the order's, so verifyForOrder throws
        // AUTHORITY_MISMATCH with the received one in details and sends nothing.
        AlraVoException e = failsLocally("AUTHORITY_MISMATCH", () -> client.verifyForOrder(tx.authority, other.authority, 16000));
        assertEquals(other.authority, e.getDetails().get("received").getAsString());
        // A leading space on the received authority is tolerated, and the result carries the
        // order's authority.
        AlraVoClient.Verification v = client.verifyForOrder(tx.authority, " " + tx.authority, 16000);
        assertEquals(tx.authority, v.authority);
        // The ref_id returned by verification is the one stored in the transaction record.
        assertEquals(v.refId, client.getTransaction(tx.authority).get("ref_id").getAsString());
    }

    @Test
    void getAndRetryVerification() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 17000, null);
        // Before any verify, getVerification reports not verified.
        AlraVoClient.Verification before = client.getVerification(tx.authority);
        assertFalse(before.verified);
        AlraVoClient.Verification retried = client.retryVerification(tx.authority);
        assertTrue(retried.verified);
        assertEquals(17000, retried.amount);
        assertEquals(retried.refId, client.getVerification(tx.authority).refId);

        AlraVoClient.Transaction cancelled = pay(client, 17001, null);
        client.cancelPayment(cancelled.authority);
        // For a cancelled payment the retry returns a result with verified false and statusCode
        // 409 instead of throwing.
        AlraVoClient.Verification refused = client.retryVerification(cancelled.authority);
        assertFalse(refused.verified);
        assertEquals(409, refused.statusCode);
    }

    @Test
    void transactions() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 18000, null);
        client.verify(tx.authority, 18000);
        AlraVoClient.ListParams p = new AlraVoClient.ListParams();
        p.fromDate = TODAY;
        p.toDate = TODAY;
        // perPage 1 makes lastPage equal to total, since it is total divided by 1; a total of 7
        // gives lastPage 7.
        p.perPage = 1;
        p.status = "verified";
        AlraVoClient.TransactionList list = client.listTransactions(p);
        assertEquals(1, list.transactions.size());
        assertEquals(1, list.pagination.perPage);
        assertEquals(list.pagination.total, list.pagination.lastPage);
        // page was never set, so the raw query must end with page=1 after the other parameters, in
        // exactly this order.
        assertTrue(stand.last.getRequestURI().getRawQuery().endsWith("&page=1&per_page=1&status=verified"));
        p.fromDate = "2000-01-01";
        p.toDate = "2000-01-31";
        // A past range with no payments gives total 0.
        assertEquals(0, client.listTransactions(p).pagination.total);
        JsonObject record = client.getTransaction(tx.authority);
        assertEquals("order-18000", record.get("order_id").getAsString());
        // ListParams with nothing set is refused with -2 before sending.
        failsLocally("-2", () -> client.listTransactions(new AlraVoClient.ListParams()));
    }

    @Test
    void reports() throws Exception {
        // Baselines are taken first, since other tests may already have verified payments on the
        // shared server today.
        JsonObject dayBefore = client.dailyReport(TODAY);
        JsonObject monthBefore = client.monthlyReport(TODAY.substring(0, 7));
        client.verify(pay(client, 19000, null).authority, 19000);
        JsonObject day = client.dailyReport(TODAY);
        // One verified payment of 19000 adds 1 to total_count and 19000 to successful_amount, and
        // 19000 to the month's total_amount.
        assertEquals(dayBefore.get("total_count").getAsLong() + 1, day.get("total_count").getAsLong());
        assertEquals(dayBefore.get("successful_amount").getAsLong() + 19000, day.get("successful_amount").getAsLong());
        assertEquals(monthBefore.get("total_amount").getAsLong() + 19000,
                client.monthlyReport(TODAY.substring(0, 7)).get("total_amount").getAsLong());
        assertEquals(0, client.dailyReport("2000-01-01").get("total_count").getAsLong());
    }

    @Test
    void health() throws Exception {
        // An empty token and a base URL without trailing slash still reach GET /health.
        AlraVoClient.Health h = new AlraVoClient("", new AlraVoClient.Options() {{ baseUrl = stand.baseUrl(); }}).health();
        assertTrue(h.ok);
        assertEquals(200, h.httpStatus);
        assertEquals("/health", stand.last.getRequestURI().getPath());
    }

    @Test
    void webhooks() throws Exception {
        AlraVoClient.SubscribeParams p = new AlraVoClient.SubscribeParams();
        p.url = "https://shop.example/hooks";
        p.events = List.of("payment.completed");
        AlraVoClient.WebhookSubscription first = client.subscribeWebhook(p);
        assertTrue(first.created);
        assertEquals(Boolean.TRUE, first.isActive);
        p.events = List.of("payment.completed", "refund.completed");
        // Subscribing the same URL again updates the existing subscription: created is false, the
        // id is kept and events are replaced by the new list.
        AlraVoClient.WebhookSubscription renewed = client.subscribeWebhook(p);
        assertFalse(renewed.created);
        assertEquals(first.id, renewed.id);
        assertEquals(p.events, renewed.events);
        p.events = List.of("payment.unknown");
        // An event name the server does not know is refused with 422 VALIDATION_ERROR.
        assertEquals(422, fails("VALIDATION_ERROR", () -> client.subscribeWebhook(p)).getHttpStatus());

        AlraVoClient.WebhookEventList events = client.webhookEvents();
        // The server's event names must match the client's WEBHOOK_EVENTS constant.
        assertEquals(AlraVoClient.WEBHOOK_EVENTS, events.names);
        assertFalse(events.webhookRequirements.isEmpty());

        assertTrue(client.unsubscribeWebhook(first.id).removed);
        // A second unsubscribe of the same id fails with NOT_FOUND.
        fails("NOT_FOUND", () -> client.unsubscribeWebhook(first.id));
        // An id of 0 is refused with -2 before any request.
        failsLocally("-2", () -> client.unsubscribeWebhook("0"));
    }

    @Test
    void refunds() throws Exception {
        AlraVoClient.Transaction tx = pay(client, 20000, null);
        AlraVoClient.RefundParams p = new AlraVoClient.RefundParams();
        p.authority = tx.authority;
        p.reason = "مرجوعی";
        // A payment that is not yet verified cannot be refunded.
        fails("INVALID_STATE", () -> client.refund(p));
        client.verify(tx.authority, 20000);
        p.amount = 20001L;
        // 20001 exceeds the 20000 that was paid.
        fails("VALIDATION_ERROR", () -> client.refund(p));
        // A null amount refunds the whole payment, 20000.
        p.amount = null;
        JsonObject refund = client.refund(p);
        assertEquals(20000, refund.get("amount").getAsLong());
        assertEquals("pending", refund.get("status").getAsString());

        // processRefund takes the id as a string or a long; the first call moves the refund to
        // processing, the second completes it.
        JsonObject first = client.processRefund(refund.get("id").getAsString());
        assertTrue(first.get("pending").getAsBoolean());
        assertEquals("processing", first.get("status").getAsString());
        JsonObject second = client.processRefund(refund.get("id").getAsLong());
        assertFalse(second.get("pending").getAsBoolean());
        assertTrue(second.get("processed").getAsBoolean());
        assertEquals("completed", second.get("status").getAsString());
    }

    @Test
    void signedRequests() throws Exception {
        AlraVoClient.Options v1 = new AlraVoClient.Options();
        v1.secretKey = "sk-1";
        // The v1 canonical text is method, path without leading slash, empty query line, timestamp
        // and body, so this POST signs "POST\npayments\n\n" + ts + "\n" + body; X-Nonce is sent
        // but not part of it.
        pay(client(v1), 21000, "signed-1");
        String ts = header("X-Timestamp");
        assertNotNull(header("X-Nonce"));
        assertEquals("signed-1", header("Idempotency-Key"));
        assertEquals(hmac("sk-1", "POST\npayments\n\n" + ts + "\n" + stand.lastBody), header("X-Signature"));

        AlraVoClient.Options v2 = new AlraVoClient.Options();
        v2.secretKey = "sk-2";
        v2.signatureVersion = 2;
        AlraVoClient signed = client(v2);
        // v2 is checked on a payment POST, a verify call and a GET report, whose empty body is
        // hashed as such.
        AlraVoClient.Transaction tx = pay(signed, 21001, null);
        assertV2Signature("sk-2");
        signed.verify(tx.authority, 21001);
        assertV2Signature("sk-2");
        signed.dailyReport(TODAY);
        assertV2Signature("sk-2");
    }

    private static void assertV2Signature(String secret) throws Exception {
        assertEquals("2", header("X-Signature-Version"));
        // The canonical text is rebuilt from the request as received, so the raw path and query
        // must match what was sent, with "" when there is no query.
        String query = stand.last.getRequestURI().getRawQuery();
        String canonical = String.join("\n", stand.last.getRequestMethod(), stand.last.getRequestURI().getRawPath(),
                query == null ? "" : query, header("X-Timestamp"), header("X-Nonce"),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(stand.lastBody.getBytes(StandardCharsets.UTF_8))));
        assertEquals(hmac(secret, canonical), header("X-Signature"));
    }

    private static String header(String name) {
        // getFirst gives null when the header is absent.
        return stand.last.getRequestHeaders().getFirst(name);
    }

    /**
     * Computed here without RequestSignature, so a change in that class's output is caught.
     */
    private static String hmac(String secret, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** The rules of request(), against a canned server that answers one fixed status and body. */
    @Test
    void requestRules() throws Exception {
        // try-with-resources stops the canned server even when an assertion fails.
        try (CannedServer canned = new CannedServer()) {
            AlraVoClient c = new AlraVoClient("t", new AlraVoClient.Options() {{ baseUrl = canned.url(); }});
            // success is true but an error object is present: the error's code is used and the
            // call throws.
            canned.reply(200, "{\"success\":true,\"status_code\":200,\"error\":{\"code\":\"DENIED\"}}");
            fails("DENIED", () -> c.getPayment("a"));
            canned.reply(200, "{\"success\":false,\"status_code\":400,\"message\":\"m\",\"data\":{\"status\":\"failed\"}}");
            // success false with data: getPayment returns a result with completed false and the
            // data's status, while createPayment on the same reply throws with the status_code as
            // its code.
            AlraVoClient.Transaction soft = c.getPayment("a");
            assertFalse(soft.completed);
            assertEquals("failed", soft.status);
            fails("400", () -> c.createPayment(new AlraVoClient.PaymentParams() {{
                amount = 1; orderId = "o"; callbackUrl = "https://x"; }}));
            // A body that is not a JSON object raises code -31 and keeps the HTTP status 200.
            canned.reply(200, "[]");
            assertEquals(200, fails("-31", () -> c.getTransaction("a")).getHttpStatus());
            canned.reply(429, "{\"success\":false,\"status_code\":429,\"message\":\"slow\"}");
            // The 429 exception carries Retry-After 30 from the header CannedServer always sets.
            assertEquals(30, fails("429", () -> c.getTransaction("a")).getRetryAfter());
            canned.reply(503, "{\"status\":\"degraded\"}");
            // health() reports a 503 as ok false rather than throwing.
            AlraVoClient.Health h = c.health();
            assertFalse(h.ok);
            assertEquals(503, h.httpStatus);
        }
    }
}
