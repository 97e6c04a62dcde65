/*
 * Wraps the payment gateway's v2 REST API. Each public operation checks its arguments, builds a
 * Gson JSON body or query map, and passes it to the private request method. That method builds the
 * URL, adds bearer, idempotency and optional signature headers, sends through Http.send, and turns
 * the response envelope into either a Reply or an AlraVoException. Replies are unwrapped through
 * Reply.data and copied into the public result classes by toTransaction, toVerification or
 * field-by-field code, while the report calls return the data object as it is. The Soft flag each
 * call passes decides which failure envelopes are returned instead of thrown. Configuration is
 * fixed in the constructor and only read afterwards, and health alone goes around request and
 * calls Http.send directly.
 */
package com.alravo.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * کلاینت درگاه پرداخت ایران‌درگاه (API v2، REST، envelope یکپارچه، امضای v1/v2،
 * idempotency، سندباکس).
 *
 * <pre>
 * AlraVoClient client = new AlraVoClient(token);
 * Transaction p = client.createPayment(payment);
 * Verification v = client.verify(p.authority, p.amount);
 * </pre>
 *
 * اگر {@link Options#secretKey} تنظیم شود، درخواست‌ها امضا می‌شوند. خطاها با
 * {@link AlraVoException} گزارش می‌شوند؛ گزارش‌ها payload خام را برمی‌گردانند.
 */
public class AlraVoClient {

    /** نسخهٔ SDK. */
    public static final String VERSION = "1.1.0";

    /** پایهٔ آدرس درگاه تولید. */
    public static final String PRODUCTION_BASE = "https://ipg.alravo.com";

    /** پایهٔ آدرس سندباکس. */
    public static final String SANDBOX_BASE = "https://sandbox.alravo.com";

    /** فهرست ۱۲ رویداد مجاز وب‌هوک. */
    public static final List<String> WEBHOOK_EVENTS = Collections.unmodifiableList(Arrays.asList(
            "payment.created", "payment.completed", "payment.failed",
            "payment.cancelled", "payment.reversed", "verification.completed",
            "verification.failed", "refund.created", "refund.completed",
            "settlement.created", "settlement.completed", "settlement.failed"));

    /**
     * Trimmed bearer token sent on every v2 request; a null token becomes an empty string rather
     * than failing construction.
     */
    private final String token;
    /**
     * Never null after construction; an empty value turns request signing off entirely, so neither
     * the v1 nor the v2 signature headers are added.
     */
    private final String secretKey;
    /**
     * Stored without trailing slashes, so paths are joined with a single '/' in request,
     * paymentUrl and health.
     */
    private final String baseUrl;
    private final Duration timeout;
    /**
     * Always 1 or 2, because the constructor throws for any other value; request branches on
     * exactly 2 and treats everything else as v1.
     */
    private final int signatureVersion;
    /**
     * Either the explicit Options.sandbox flag or, when that is null, derived from the host of
     * baseUrl; cancelPayment picks its HTTP method from it.
     */
    private final boolean sandbox;

    /**
     * تنظیمات اختیاری کلاینت.
     */
    public static class Options {
        /** null = کشف خودکار از baseUrl؛ true/false = صریح. */
        public Boolean sandbox = null;
        /**
         * Null is treated like empty by the constructor; any non-blank value after trimming makes
         * request sign every call.
         */
        public String secretKey = "";
        /**
         * Takes precedence over the sandbox flag when choosing the address; if set, the sandbox
         * flag only affects isSandbox and the cancel method, not the host used.
         */
        public String baseUrl = null;
        /**
         * Zero or negative values fall back to 20 seconds in the constructor instead of producing
         * a zero or negative Duration.
         */
        public int timeoutSeconds = 20;
        /**
         * Only 1 and 2 are accepted; the constructor throws IllegalArgumentException for anything
         * else, so a bad value fails at construction rather than on the first request.
         */
        public int signatureVersion = 1;
    }

    /** کلاینت با پیش‌فرض‌ها. */
    public AlraVoClient(String accessToken) {
        // Uses a fresh Options, so the result is unsigned, points at the production base and uses
        // a 20 second timeout.
        this(accessToken, new Options());
    }

    /**
     * A null options argument behaves exactly like new Options(); the options object is read once
     * here and later changes to it have no effect on the client.
     */
    public AlraVoClient(String accessToken, Options options) {
        Options opts = options == null ? new Options() : options;
        this.token = accessToken == null ? "" : accessToken.trim();
        this.secretKey = opts.secretKey == null ? "" : opts.secretKey.trim();
        this.timeout = Duration.ofSeconds(opts.timeoutSeconds > 0 ? opts.timeoutSeconds : 20);

        // Checked before the address is resolved, so an invalid version throws even when every
        // other option is valid.
        if (opts.signatureVersion != 1 && opts.signatureVersion != 2) {
            throw new IllegalArgumentException("signatureVersion باید 1 یا 2 باشد.");
        }
        this.signatureVersion = opts.signatureVersion;

        String resolved;
        if (opts.baseUrl != null && !opts.baseUrl.isEmpty()) {
            // Strips any run of trailing slashes: a base ending in "//" loses both, so joining
            // with "/v2/" never produces a double slash.
            resolved = opts.baseUrl.replaceAll("/+$", "");
        } else {
            // Only an explicit TRUE selects the sandbox base; null and FALSE both give the
            // production base.
            resolved = Boolean.TRUE.equals(opts.sandbox) ? SANDBOX_BASE : PRODUCTION_BASE;
        }
        this.baseUrl = resolved;
        // With no explicit flag, the sandbox mode comes from the host: only a host starting with
        // "sandbox." counts, for example sandbox.alravo.com.
        this.sandbox = opts.sandbox != null ? opts.sandbox : isSandboxHost(resolved);
    }

    /**
     * Returns false instead of throwing when the string is not a valid URI, because URI.create
     * reports that with IllegalArgumentException; a string without a host, such as a bare path,
     * also yields false.
     */
    private static boolean isSandboxHost(String url) {
        try {
            String host = URI.create(url).getHost();
            // Lower-casing with Locale.ROOT makes "Sandbox." and "SANDBOX." match too, independent
            // of the default locale.
            return host != null && host.toLowerCase(Locale.ROOT).startsWith("sandbox.");
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** آیا کلاینت به سندباکس وصل است. */
    public boolean isSandbox() {
        return sandbox;
    }

    /** پایهٔ آدرسی که استفاده می‌شود. */
    public String getBaseUrl() {
        return baseUrl;
    }

    // ===================================================================
    // Transaction 1 — ایجاد تراکنش
    // ===================================================================

    /** پارامترهای ایجاد تراکنش. */
    public static class PaymentParams {
        public long amount;
        public String orderId; // شناسهٔ یکتای تراکنش در سامانه شما
        public String callbackUrl;
        public String mobile;
        public String description;
        public String cardNumber;
        public String affiliateCode;
        public String action;
        public boolean directVerify;
        public String clientIp;
        /** کلید قطعی؛ خالی = کلید خودکار یکتا تولید می‌شود. */
        public String idempotencyKey;
    }

    /** نتیجهٔ ایجاد یا مشاهدهٔ تراکنش. */
    public static class Transaction {
        public String authority;
        public String gatewayUrl;
        public String expiresAt;
        public String refId;
        public Long amount;
        public String status;
        public String createdAt;
        public String updatedAt;
        public boolean completed;
        public Integer statusCode;
        public String message;
        public JsonObject raw;
    }

    /** ایجاد تراکنش جدید. */
    public Transaction createPayment(PaymentParams p) throws AlraVoException {
        // A zero or negative amount and a null params object both fail here with code -2 before
        // any network call.
        if (p == null || p.amount <= 0) {
            throw new AlraVoException("پارامتر «amount» الزامی است.", -2);
        }
        if (Util.isEmpty(p.orderId)) {
            throw new AlraVoException("پارامتر «order_id» الزامی است.", -2);
        }
        if (Util.isEmpty(p.callbackUrl)) {
            throw new AlraVoException("پارامتر «callback_url» الزامی است.", -2);
        }

        JsonObject body = new JsonObject();
        // Always sent as a JSON number; the three required fields are written unconditionally, the
        // optional strings only when non-empty.
        body.addProperty("amount", p.amount);
        body.addProperty("order_id", p.orderId);
        body.addProperty("callback_url", p.callbackUrl);
        addIfPresent(body, "mobile", p.mobile);
        addIfPresent(body, "description", p.description);
        addIfPresent(body, "card_number", p.cardNumber);
        addIfPresent(body, "affiliate_code", p.affiliateCode);
        addIfPresent(body, "action", p.action);
        addIfPresent(body, "client_ip", p.clientIp);
        // Only a true value is sent; false leaves the key out of the body rather than sending
        // "direct_verify": false.
        if (p.directVerify) {
            body.addProperty("direct_verify", true);
        }

        // When the caller gives no key, every call gets a new random UUID, so two separate
        // createPayment calls for the same order are never deduplicated by the key; passing a
        // fixed idempotencyKey makes repeats share one.
        String key = Util.isEmpty(p.idempotencyKey) ? UUID.randomUUID().toString() : p.idempotencyKey;
        // Soft.NO makes a 2xx envelope with success false throw, so reaching the next line means
        // the server reported success or gave no success flag.
        JsonObject data = request("POST", "payments", body, key, null, Soft.NO).data();
        JsonObject tx = Util.object(data, "transaction");
        // Accepts both envelope shapes: data.transaction when present, otherwise the data object
        // itself; completed, statusCode and message stay unset here.
        return toTransaction(tx != null ? tx : data);
    }

    /** URL صفحهٔ پرداخت (ترکیب محلی بدون فراخوانی شبکه). */
    public String paymentUrl(String authority) {
        // Built locally without a request and without the /v2 prefix; the authority is
        // percent-encoded, so characters such as '/' cannot change the path.
        return baseUrl + "/startpay/" + Util.encodeUriComponent(authority);
    }

    // ===================================================================
    // Transaction 2 — مشاهده تراکنش / وضعیت
    // ===================================================================

    /** مشاهدهٔ وضعیت یک تراکنش بر اساس authority. */
    public Transaction getPayment(String authority) throws AlraVoException {
        Util.requireParam(authority, "authority");
        // Soft.YES lets a 2xx envelope with success false come back as a result instead of an
        // exception, so callers read the outcome from completed and statusCode.
        Reply reply = request("GET", "payments/" + Util.encodeUriComponent(authority), null, null, null, Soft.YES);
        JsonObject data = reply.data();
        JsonObject tx = Util.object(data, "transaction");
        Transaction out = toTransaction(tx != null ? tx : data);
        // completed needs both success true and status_code 200 in the envelope; for example
        // success true with status_code 201 gives false.
        out.completed = isOk(reply.json);
        out.statusCode = Util.statusCodeOf(reply.json);
        out.message = Util.string(reply.json, "message");
        return out;
    }

    // ===================================================================
    // Transaction 3 / 4 — لغو تراکنش
    // ===================================================================

    /** نتیجهٔ لغو تراکنش. */
    public static class CancelResult {
        public String authority;
        public boolean cancelled;
        public JsonObject raw;
    }

    /** لغو تراکنش بدون payload. */
    public CancelResult cancelPayment(String authority) throws AlraVoException {
        return cancelPayment(authority, false);
    }

    /** لغو تراکنش؛ با force=true مقدار force در بدنه ارسال می‌شود. در سندباکس از PUT استفاده می‌شود. */
    public CancelResult cancelPayment(String authority, boolean force) throws AlraVoException {
        Util.requireParam(authority, "authority");
        JsonObject body = null;
        // Without force the body is null, so request sends no Content-Type and an empty body
        // string.
        if (force) {
            body = new JsonObject();
            body.addProperty("force", true);
        }
        // The HTTP method depends on the sandbox flag, which may come from the explicit option or
        // from the host name.
        String method = sandbox ? "PUT" : "POST";
        Reply reply = request(method, "payments/" + Util.encodeUriComponent(authority) + "/cancel", body, null, null, Soft.NO);
        JsonObject data = reply.data();
        JsonObject tx = Util.object(data, "transaction");
        // Looks for authority inside data.transaction first and then directly in data.
        String returned = Util.string(tx != null ? tx : data, "authority");
        CancelResult r = new CancelResult();
        // Falls back to the authority the caller passed when the response has none.
        r.authority = Util.isEmpty(returned) ? authority : returned;
        // Set unconditionally because with Soft.NO any failure envelope has already thrown inside
        // request.
        r.cancelled = true;
        r.raw = reply.json;
        return r;
    }

    // ===================================================================
    // Transaction 5 — تأیید تراکنش
    // ===================================================================

    /** نتیجهٔ تأیید تراکنش. */
    public static class Verification {
        public String refId;
        public String authority;
        public long amount;
        public String verifiedAt;
        public boolean verified;
        public Integer statusCode;
        public String message;
        public JsonObject raw;
    }

    /**
     * تأیید تراکنش. اگر مبلغ تأییدشده با amount ارسالی یکسان نباشد، این متد
     * exception با کد AMOUNT_MISMATCH می‌اندازد.
     */
    public Verification verify(String authority, long amount) throws AlraVoException {
        // Only authority is checked; any long amount, including zero or a negative one, is sent as
        // given.
        Util.requireParam(authority, "authority");
        JsonObject body = new JsonObject();
        body.addProperty("authority", authority);
        body.addProperty("amount", amount);

        // The idempotency key is derived from the authority, so every verify call for the same
        // authority carries the same key, unlike createPayment and refund which use random keys.
        Reply reply = request("POST", "verifications", body, "verify-" + authority, null, Soft.NO);
        JsonObject data = reply.data();
        JsonObject v = Util.object(data, "verification");
        if (v == null) {
            v = data;
        }
        // Runs only after a successful envelope; a missing, null, non-numeric or different amount
        // in the response all count as a mismatch and stop the method with an exception.
        if (!amountMatches(v.get("amount"), amount)) {
            AlraVoException e = new AlraVoException(
                    "مبلغ تأییدشده با مبلغ سفارش یکسان نیست؛ سفارش را تحویل ندهید.",
                    "AMOUNT_MISMATCH");
            e.setHttpStatus(reply.status);
            e.setStatusCode(Util.statusCodeOf(reply.json));
            JsonObject details = new JsonObject();
            details.addProperty("expected", amount);
            // A missing amount is recorded as JSON null so the details object always has both
            // expected and received keys.
            details.add("received", v.get("amount") == null ? JsonNull.INSTANCE : v.get("amount"));
            e.setDetails(details);
            e.setBody(reply.json);
            throw e;
        }
        // verified is passed as true because a reply that survives request with Soft.NO and
        // matches the amount is treated as verified without consulting isOk.
        return toVerification(v, reply.json, true);
    }

    /** نسخهٔ رشته‌ای amount (مثلاً از ورودی کاربر). */
    public Verification verify(String authority, String amount) throws AlraVoException {
        // A null amount is turned into an empty string, which then fails the digit check below.
        String s = amount == null ? "" : amount.trim();
        long n;
        try {
            // Only an optional sign followed by digits passes: "1000" and "+1000" are accepted,
            // while "1000.0", "1,000" and "" are rejected with the same invalid-parameter error.
            if (!s.matches("[+-]?\\d+")) {
                throw new NumberFormatException(s);
            }
            // Long.parseLong is given the string without a leading '+'; values beyond the long
            // range also throw NumberFormatException and end in the same invalid-parameter error.
            n = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
        } catch (NumberFormatException e) {
            throw Util.invalid("amount", "پارامتر «amount» باید عدد صحیح (ریال) باشد.");
        }
        return verify(authority, n);
    }

    /** callback را به سفارش ذخیره‌شده متصل می‌کند: authority دریافتی را با authority
     * سفارش مقایسه می‌کند، verify را با amount سفارش اجرا می‌کند و authority پاسخ
     * تأیید را نیز با همان سفارش تطبیق می‌دهد. */
    public Verification verifyForOrder(String storedAuthority, String receivedAuthority, long amount)
            throws AlraVoException {
        // storedAuthority must be present, but receivedAuthority may be null and is treated as an
        // empty string, which then fails the comparison.
        Util.requireParam(storedAuthority, "storedAuthority");
        String received = receivedAuthority == null ? "" : receivedAuthority.trim();
        // Uses Util.constantTimeEquals on the trimmed received value; on mismatch no request is
        // made and the exception details carry both values.
        if (!Util.constantTimeEquals(received, storedAuthority)) {
            AlraVoException e = new AlraVoException(
                    "authority بازگشتی با authority سفارش ذخیره‌شده یکسان نیست.", "AUTHORITY_MISMATCH");
            JsonObject details = new JsonObject();
            details.addProperty("expected", storedAuthority);
            details.addProperty("received", received);
            e.setDetails(details);
            throw e;
        }
        // The gateway is always called with the stored authority and the stored amount, never with
        // the values from the callback.
        Verification verification = verify(storedAuthority, amount);
        // A response without an authority yields null here and is reported as AUTHORITY_MISMATCH,
        // the same as a different value.
        if (!storedAuthority.equals(verification.authority)) {
            AlraVoException e = new AlraVoException(
                    "authority پاسخ تأیید با authority سفارش یکسان نیست.", "AUTHORITY_MISMATCH");
            JsonObject details = new JsonObject();
            details.addProperty("expected", storedAuthority);
            details.addProperty("received", verification.authority);
            e.setDetails(details);
            throw e;
        }
        return verification;
    }

    /** مشاهدهٔ نتیجهٔ تأیید تراکنش. */
    public Verification getVerification(String authority) throws AlraVoException {
        Util.requireParam(authority, "authority");
        // Soft.YES returns 2xx envelopes with success false; verified is then computed from isOk
        // rather than assumed true as in verify.
        Reply reply = request("GET", "verifications/" + Util.encodeUriComponent(authority), null, null, null, Soft.YES);
        JsonObject data = reply.data();
        JsonObject verObj = Util.object(data, "verification");
        JsonObject v = verObj != null ? verObj : data;
        return toVerification(v, reply.json, isOk(reply.json));
    }

    /** تلاش مجدد تأیید تراکنش. */
    public Verification retryVerification(String authority) throws AlraVoException {
        Util.requireParam(authority, "authority");
        // Soft.ANY additionally lets some non-2xx failure envelopes through, namely those with
        // success false, no error key, a status_code and an object in data.
        Reply reply = request("POST", "verifications/" + Util.encodeUriComponent(authority) + "/retry", null, null, null, Soft.ANY);
        JsonObject data = reply.data();
        JsonObject verObj = Util.object(data, "verification");
        // Unlike getVerification, a missing verification object gives an empty object rather than
        // data, so refId, authority and verifiedAt become null and amount becomes 0.
        JsonObject v = verObj != null ? verObj : new JsonObject();
        return toVerification(v, reply.json, isOk(reply.json));
    }

    // ===================================================================
    // Transaction 6 — لیست تراکنش‌ها
    // ===================================================================

    /** صفحهٔ گزارش تراکنش‌ها. */
    public static class Pagination {
        public int currentPage;
        public int perPage;
        public long total;
        public int lastPage;
    }

    /** نتیجهٔ گزارش تراکنش‌ها. */
    public static class TransactionList {
        public final List<JsonObject> transactions = new ArrayList<>();
        public final Pagination pagination = new Pagination();
        public JsonObject raw;
    }

    /** پارامترهای گزارش تراکنش‌ها. */
    public static class ListParams {
        public String fromDate;
        public String toDate;
        public Integer page;
        public Integer perPage;
        public String status;
    }

    /** گزارش تراکنش‌های یک بازهٔ زمانی. */
    public TransactionList listTransactions(ListParams params) throws AlraVoException {
        // A null params object is reported as a missing from_date, the first required field.
        if (params == null) {
            throw Util.required("from_date");
        }
        Util.requireParam(params.fromDate, "from_date");
        Util.requireParam(params.toDate, "to_date");
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("from_date", params.fromDate);
        query.put("to_date", params.toDate);
        // Defaults are page 1 and 10 per page when the caller leaves them null.
        query.put("page", params.page == null ? 1 : params.page);
        query.put("per_page", params.perPage == null ? 10 : params.perPage);
        // An empty status is left out; normalizeQuery would also drop it, but this keeps the key
        // out of the map entirely.
        if (!Util.isEmpty(params.status)) {
            query.put("status", params.status);
        }
        // The query string is built from these values in insertion order, which also fixes their
        // order in the v1 signature.
        JsonObject data = request("GET", "transactions", null, null, query, Soft.NO).data();
        TransactionList out = new TransactionList();
        JsonElement txs = data.get("transactions");
        if (txs != null && txs.isJsonArray()) {
            for (JsonElement e : txs.getAsJsonArray()) {
                // Entries that are not JSON objects are silently skipped, so the list may be
                // shorter than the array returned by the server.
                if (e.isJsonObject()) {
                    out.transactions.add(e.getAsJsonObject());
                }
            }
        }
        JsonObject pg = Util.object(data, "pagination");
        // With no pagination object all four fields keep their defaults of zero.
        if (pg != null) {
            out.pagination.currentPage = Util.intOr(pg, "current_page", 0);
            out.pagination.perPage = Util.intOr(pg, "per_page", 0);
            Long total = Util.longOrNull(pg.get("total"));
            out.pagination.total = total == null ? 0L : total;
            out.pagination.lastPage = Util.intOr(pg, "last_page", 0);
        }
        // raw holds the data object, not the whole envelope.
        out.raw = data;
        return out;
    }

    // ===================================================================
    // Transaction 7 — جزئیات یک تراکنش (رکورد کامل، بدون نرمال‌سازی)
    // ===================================================================

    /** جزئیات کامل یک تراکنش. */
    public JsonObject getTransaction(String authority) throws AlraVoException {
        Util.requireParam(authority, "authority");
        // The record is returned as received, without mapping into a Transaction.
        JsonObject data = request("GET", "transactions/" + Util.encodeUriComponent(authority), null, null, null, Soft.NO).data();
        JsonObject tx = Util.object(data, "transaction");
        return tx != null ? tx : data;
    }

    // ===================================================================
    // Report 1 / 2 — گزارش روزانه / ماهانه (payload خام)
    // ===================================================================

    /** گزارش روزانه. */
    public JsonObject dailyReport(String date) throws AlraVoException {
        Util.requireParam(date, "date");
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("date", date);
        // The date string is passed through unchanged; the request fails here only if the server
        // rejects it.
        return request("GET", "reports/daily", null, null, query, Soft.NO).data();
    }

    /** گزارش ماهانه. */
    public JsonObject monthlyReport(String month) throws AlraVoException {
        Util.requireParam(month, "month");
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("month", month);
        return request("GET", "reports/monthly", null, null, query, Soft.NO).data();
    }

    // ===================================================================
    // Health
    // ===================================================================

    /** وضعیت سلامت سامانه (بدون envelope؛ 200 و 503 هر دو پاسخ معتبرند). */
    public Health health() throws AlraVoException {
        // Built by hand because health goes straight to Http.send: no Authorization header, no
        // signature and no /v2 prefix.
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", Http.USER_AGENT);
        Http.Response raw = Http.send("GET", baseUrl + "/health", headers, null, timeout);
        // A 503 with a JSON object body is returned as a Health result instead of an exception;
        // any other status, or a body that is not an object, is turned into an exception.
        if ((raw.status == 200 || raw.status == 503) && raw.json instanceof JsonObject) {
            JsonObject r = (JsonObject) raw.json;
            Health h = new Health();
            h.status = Util.string(r, "status");
            // ok needs both HTTP 200 and a status field exactly equal to "ok"; a 503 always gives
            // false even if the body says "ok".
            h.ok = raw.status == 200 && "ok".equals(h.status);
            h.timestamp = Util.string(r, "timestamp");
            h.version = Util.string(r, "version");
            h.httpStatus = raw.status;
            return h;
        }
        throw Errors.fromResponse(raw.status, raw.json, raw.retryAfter);
    }

    /** وضعیت سلامت. */
    public static class Health {
        public boolean ok;
        public String status;
        public String timestamp;
        public String version;
        public int httpStatus;
    }

    // ===================================================================
    // Webhook v2 — مدیریت subscription
    // ===================================================================

    /** پارامترهای ثبت subscription وب‌هوک. */
    public static class SubscribeParams {
        public String url;
        public List<String> events;
        public String secret;
        public String description;
    }

    /** اطلاعات subscription ثبت‌شده یا تمدیدشده. */
    public static class WebhookSubscription {
        public String id;
        public String url;
        public final List<String> events = new ArrayList<>();
        public String secret;
        public Boolean isActive;
        public String createdAt;
        public boolean created;
        public JsonObject raw;
    }

    /** نتیجهٔ حذف subscription. */
    public static class UnsubscribeResult {
        public long webhookId;
        public boolean removed;
        public String message;
    }

    /** ثبت یا تمدید subscription وب‌هوک؛ created فقط برای پاسخ 201 برابر true است. */
    public WebhookSubscription subscribeWebhook(SubscribeParams p) throws AlraVoException {
        if (p == null) {
            throw Util.required("url");
        }
        Util.requireParam(p.url, "url");
        // A null or empty list fails locally; the names are sent as given and are not compared
        // with WEBHOOK_EVENTS here.
        if (p.events == null || p.events.isEmpty()) {
            throw Util.invalid("events", "پارامتر «events» باید فهرستی ناخالی باشد.");
        }
        JsonObject body = new JsonObject();
        body.addProperty("url", p.url);
        JsonArray events = new JsonArray();
        for (String e : p.events) {
            events.add(e);
        }
        body.add("events", events);
        addIfPresent(body, "secret", p.secret);
        addIfPresent(body, "description", p.description);

        Reply reply = request("POST", "webhooks/subscribe", body, null, null, Soft.NO);
        JsonObject data = reply.data();
        JsonObject webhook = Util.object(data, "webhook");
        // Accepts both data.webhook and a flat data object as the subscription record.
        if (webhook == null) {
            webhook = data;
        }
        WebhookSubscription out = new WebhookSubscription();
        out.id = Util.string(webhook, "id");
        out.url = Util.string(webhook, "url");
        JsonElement evEl = webhook.get("events");
        if (evEl != null && evEl.isJsonArray()) {
            for (JsonElement e : evEl.getAsJsonArray()) {
                // Non-primitive entries are kept as their JSON text rather than dropped.
                out.events.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
            }
        }
        out.secret = Util.string(webhook, "secret");
        JsonElement active = webhook.get("is_active");
        // isActive stays null unless the response holds a real JSON boolean; a string "true" or a
        // number also gives null.
        out.isActive = active != null && active.isJsonPrimitive() && active.getAsJsonPrimitive().isBoolean()
                ? active.getAsBoolean() : null;
        out.createdAt = Util.string(webhook, "created_at");
        // A 200 reply means an existing subscription was renewed, so created is false for it.
        out.created = reply.status == 201;
        out.raw = webhook;
        return out;
    }

    /** حذف subscription وب‌هوک. */
    public UnsubscribeResult unsubscribeWebhook(long webhookId) throws AlraVoException {
        // Util.positiveLong checks the id before any request is made; the checked value is then
        // used for both the body and the result.
        long id = Util.positiveLong(webhookId, "webhook_id");
        JsonObject body = new JsonObject();
        body.addProperty("webhook_id", id);
        Reply reply = request("POST", "webhooks/unsubscribe", body, null, null, Soft.NO);
        UnsubscribeResult out = new UnsubscribeResult();
        out.webhookId = id;
        // Set unconditionally because request with Soft.NO has already thrown on any failure
        // envelope.
        out.removed = true;
        out.message = Util.string(reply.json, "message");
        return out;
    }

    public UnsubscribeResult unsubscribeWebhook(String webhookId) throws AlraVoException {
        // Parses and checks the string form first, then the long overload checks the value again.
        return unsubscribeWebhook(Util.positiveLong(webhookId, "webhook_id"));
    }

    /** کاتالوگ رویدادهای وب‌هوک و قواعد subscription. */
    public static class WebhookEventList {
        public final Map<String, String> events = new LinkedHashMap<>();
        public final List<String> names = new ArrayList<>();
        public final Map<String, String> webhookRequirements = new LinkedHashMap<>();
    }

    /** دریافت کاتالوگ رویدادها و قواعد subscription. */
    public WebhookEventList webhookEvents() throws AlraVoException {
        JsonObject data = request("GET", "webhooks/events", null, null, null, Soft.NO).data();
        WebhookEventList out = new WebhookEventList();
        JsonObject events = Util.object(data, "events");
        if (events != null) {
            for (Map.Entry<String, JsonElement> en : events.entrySet()) {
                JsonElement v = en.getValue();
                // Primitive values are stored as their string form and anything else as JSON text;
                // names keeps the keys in the order Gson's JsonObject yields them.
                out.events.put(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                out.names.add(en.getKey());
            }
        }
        JsonObject requirements = Util.object(data, "webhook_requirements");
        if (requirements != null) {
            for (Map.Entry<String, JsonElement> en : requirements.entrySet()) {
                JsonElement v = en.getValue();
                out.webhookRequirements.put(en.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
        return out;
    }

    // ===================================================================
    // Refund v2
    // ===================================================================

    /** پارامترهای ثبت درخواست استرداد. */
    public static class RefundParams {
        public String authority;
        /**
         * Null leaves the amount key out of the body entirely; any non-null value, including zero,
         * is sent.
         */
        public Long amount; // null = amount ارسال نمی‌شود
        public String reason;
        public String description;
        public String idempotencyKey;
    }

    /** ثبت درخواست استرداد. */
    public JsonObject refund(RefundParams p) throws AlraVoException {
        // Missing params, authority or reason fail locally with code -2, matching createPayment's
        // local checks.
        if (p == null || Util.isEmpty(p.authority)) {
            throw new AlraVoException("پارامتر «authority» الزامی است.", -2);
        }
        if (Util.isEmpty(p.reason)) {
            throw new AlraVoException("پارامتر «reason» الزامی است.", -2);
        }
        JsonObject body = new JsonObject();
        body.addProperty("authority", p.authority);
        body.addProperty("reason", p.reason);
        if (p.amount != null) {
            body.addProperty("amount", p.amount);
        }
        addIfPresent(body, "description", p.description);
        // As in createPayment, an empty key becomes a random UUID, so only a caller-supplied key
        // makes repeated refund calls share one.
        String key = Util.isEmpty(p.idempotencyKey) ? UUID.randomUUID().toString() : p.idempotencyKey;
        JsonObject data = request("POST", "refunds", body, key, null, Soft.NO).data();
        JsonObject refund = Util.object(data, "refund");
        return refund != null ? refund : data;
    }

    /** اجرای درخواست استرداد؛ پاسخ 202 به معنای pending است. */
    public JsonObject processRefund(long refundId) throws AlraVoException {
        long id = Util.positiveLong(refundId, "refund_id");
        // The id is already checked positive, so concatenating it into the path cannot add extra
        // segments.
        Reply reply = request("POST", "refunds/" + id + "/process", null, null, null, Soft.YES);
        // deepCopy keeps the added keys out of reply.json, so the envelope itself stays unchanged.
        JsonObject out = reply.data().deepCopy();
        // processed reflects the envelope's success flag; with Soft.YES a 2xx reply with success
        // false arrives here and gives false.
        out.addProperty("processed", Util.isTrue(reply.json, "success"));
        // Only HTTP 202 marks the refund as pending; a 200 gives false.
        out.addProperty("pending", reply.status == 202);
        JsonElement message = reply.json.get("message");
        // A missing message is stored as JSON null so the key is always present in the result.
        out.add("message", message == null ? JsonNull.INSTANCE : message);
        return out;
    }

    public JsonObject processRefund(String refundId) throws AlraVoException {
        return processRefund(Util.positiveLong(refundId, "refund_id"));
    }

    // ===================================================================
    // request / وارسی معیار موفقیت v2
    // ===================================================================

    private enum Soft { NO, YES, ANY }

    /**
     * Pairs the HTTP status with the parsed envelope; json is never null because request builds a
     * Reply only after checking that the body is a JSON object.
     */
    private static final class Reply {
        final int status;
        final JsonObject json;

        Reply(int status, JsonObject json) {
            this.status = status;
            this.json = json;
        }

        /**
         * Callers always get an object: when the data key is missing or not an object, a new empty
         * JsonObject is returned, so the mapping code reads nulls instead of failing.
         */
        JsonObject data() {
            JsonObject d = Util.object(json, "data");
            return d == null ? new JsonObject() : d;
        }
    }

    private Reply request(String method, String endpoint, JsonObject body, String idempotencyKey,
                          Map<String, Object> query, Soft soft) throws AlraVoException {
        // Leading slashes are removed so "/payments" and "payments" build the same URL and the
        // same v1 signature path.
        String path = endpoint.replaceAll("^/+", "");
        Map<String, String> normalizedQuery = normalizeQuery(query);
        // The encoded query goes into the URL and, for v2, comes back through getRawQuery, so the
        // signed query matches what is sent.
        String queryString = RequestSignature.phpHttpBuildQuery(normalizedQuery);
        String url = baseUrl + "/v2/" + path + (queryString.isEmpty() ? "" : "?" + queryString);
        // A null body becomes an empty string, used both for sending and for signing, so a
        // bodiless request is signed over empty content.
        String bodyJson = body != null ? Util.GSON.toJson(body) : "";

        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        headers.put("User-Agent", Http.USER_AGENT);
        if (body != null) {
            headers.put("Content-Type", "application/json");
        }
        // Only createPayment, verify and refund pass a key; every other call sends no
        // Idempotency-Key header.
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
            headers.put("Idempotency-Key", idempotencyKey);
        }
        if (!secretKey.isEmpty()) {
            if (signatureVersion == 2) {
                // v2 signs the raw path of the full URL, which includes the /v2/ prefix, together
                // with the raw query and the UTF-8 body bytes.
                URI uri = URI.create(url);
                headers.putAll(RequestSignature.headers(secretKey, method, uri.getRawPath(),
                        uri.getRawQuery(), bodyJson.getBytes(StandardCharsets.UTF_8), null, null));
            } else {
                // v1 uses a Unix timestamp in seconds, signs the path without the /v2/ prefix and
                // the normalized query map, and adds a new nonce on each call.
                String ts = String.valueOf(System.currentTimeMillis() / 1000L);
                String signature = RequestSignature.signV1(secretKey, method, path, bodyJson, normalizedQuery, ts);
                headers.put("X-Signature", signature);
                headers.put("X-Timestamp", ts);
                headers.put("X-Nonce", RequestSignature.generateNonce());
            }
        }

        Http.Response raw = Http.send(method, url, headers, bodyJson, timeout);
        // A body that is not a JSON object becomes an HTTP-derived error for status 400 or above;
        // for lower statuses it becomes code -31 with the status attached.
        if (!(raw.json instanceof JsonObject)) {
            if (raw.status >= 400) {
                throw Errors.fromResponse(raw.status, raw.json, raw.retryAfter);
            }
            throw new AlraVoException("پاسخ نامعتبر از سرور درگاه دریافت شد.", -31, raw.status, null, false);
        }
        JsonObject json = (JsonObject) raw.json;
        boolean httpOk = raw.status >= 200 && raw.status < 300;

        // Inside the 2xx range an error object always throws, while success false throws only for
        // Soft.NO; YES and ANY both return such replies.
        if (httpOk) {
            // وجود error object معیار شکست envelope است حتی اگر HTTP موفق باشد.
            JsonElement errEl = json.get("error");
            if (errEl != null && errEl.isJsonObject()) {
                throw Errors.fromResponse(raw.status, json, raw.retryAfter);
            }
            if (Util.isFalse(json, "success") && soft == Soft.NO) {
                throw Errors.fromResponse(raw.status, json, raw.retryAfter);
            }
            return new Reply(raw.status, json);
        }

        JsonElement dataEl = json.get("data");
        // Only Soft.ANY can return a non-2xx reply, and only for this exact envelope shape;
        // everything else, including any reply with an error key, is thrown.
        if (soft == Soft.ANY && Util.isFalse(json, "success") && !json.has("error")
                && json.has("status_code") && dataEl != null && dataEl.isJsonObject()) {
            return new Reply(raw.status, json);
        }
        throw Errors.fromResponse(raw.status, json, raw.retryAfter);
    }

    /**
     * Turns the query map into strings in insertion order, skipping null values and values that
     * are blank after stripping; for example {page=1, status=" "} becomes {page="1"}.
     */
    private static Map<String, String> normalizeQuery(Map<String, Object> query) {
        Map<String, String> out = new LinkedHashMap<>();
        if (query == null) {
            return out;
        }
        for (Map.Entry<String, Object> e : query.entrySet()) {
            Object v = e.getValue();
            if (v == null) {
                continue;
            }
            String val;
            if (v instanceof Boolean) {
                // Booleans are written as "1" and "0" instead of "true" and "false".
                val = ((Boolean) v) ? "1" : "0";
            } else {
                val = String.valueOf(v);
            }
            val = val.strip();
            if (!val.isEmpty()) {
                out.put(e.getKey(), val);
            }
        }
        return out;
    }

    /** قاعدهٔ واحد موفقیت در سراسر SDK: success === true و status_code === 200. */
    private static boolean isOk(JsonObject obj) {
        // Both conditions are required: {"success":true,"status_code":200} passes, while a missing
        // status_code or success false fails.
        return Util.isTrue(obj, "success") && Integer.valueOf(200).equals(Util.statusCodeOf(obj));
    }

    /** بررسی برابری دقیق مبلغ تأییدشده و سفارش. */
    private static boolean amountMatches(JsonElement receivedElement, long expected) {
        // Only JSON primitives are compared; null, arrays and objects count as a mismatch.
        if (receivedElement == null || receivedElement.isJsonNull() || !receivedElement.isJsonPrimitive()) {
            return false;
        }
        try {
            // BigDecimal.compareTo ignores scale, so a received "1000.00" matches an expected
            // 1000, while "1000.5" does not; text that cannot be parsed is caught below and counts
            // as a mismatch.
            return new BigDecimal(receivedElement.getAsString().trim()).compareTo(BigDecimal.valueOf(expected)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // ===================================================================
    // نگاشت به ساختارهای stable
    // ===================================================================

    private static Transaction toTransaction(JsonObject r) {
        Transaction t = new Transaction();
        t.authority = Util.string(r, "authority");
        t.gatewayUrl = Util.string(r, "gateway_url");
        t.expiresAt = Util.string(r, "expires_at");
        t.refId = Util.string(r, "ref_id");
        // amount is a Long that stays null when the field is missing or cannot be read as a long,
        // unlike toVerification which turns it into 0.
        t.amount = Util.longOrNull(r.get("amount"));
        t.status = Util.string(r, "status");
        t.createdAt = Util.string(r, "created_at");
        t.updatedAt = Util.string(r, "updated_at");
        t.raw = r;
        return t;
    }

    /**
     * ok is taken from the caller because verify, getVerification and retryVerification decide
     * success differently; statusCode and message are read from the whole envelope, not from v.
     */
    private static Verification toVerification(JsonObject v, JsonObject response, boolean ok) {
        Verification out = new Verification();
        out.refId = Util.string(v, "ref_id");
        out.authority = Util.string(v, "authority");
        out.verifiedAt = Util.string(v, "verified_at");
        Long amt = Util.longOrNull(v.get("amount"));
        // A missing amount becomes 0 because Verification.amount is a primitive long.
        out.amount = amt == null ? 0L : amt;
        out.verified = ok;
        out.statusCode = Util.statusCodeOf(response);
        out.message = Util.string(response, "message");
        out.raw = v;
        return out;
    }

    // ===================================================================
    // ابزار داخلی
    // ===================================================================

    private static void addIfPresent(JsonObject obj, String key, String value) {
        // Null and empty strings are both left out of the body instead of being sent as null or
        // "".
        if (!Util.isEmpty(value)) {
            obj.addProperty(key, value);
        }
    }
}
