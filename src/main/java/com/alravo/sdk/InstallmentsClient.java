package com.alravo.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Standalone client for the installments plugin API. The key is sent as
 * {@code Authorization: Bearer}; failures are raised as {@link AlraVoException}s.
 *
 * <p>Covers looking up a buyer's open installments by mobile ({@link #getOpenInstallments})
 * and attaching a payment to one of them ({@link #attachInstallment}).
 */
public class InstallmentsClient {
    public static final String INSTALLMENTS_BASE =
            "https://api-v2.alravo.com/api/v1/plugin/installments";

    private final String token;
    private final String baseUrl;
    private final Duration timeout;

    /** Optional construction knobs: override the base URL or request timeout (seconds). */
    public static class Options {
        public String baseUrl = null;
        public int timeoutSeconds = 20;
    }

    /** Constructs the client with default options. */
    public InstallmentsClient(String installmentsKey) {
        this(installmentsKey, new Options());
    }

    /** Constructs the client with options; a null key becomes empty. */
    public InstallmentsClient(String installmentsKey, Options options) {
        Options o = options == null ? new Options() : options;
        // The key is trimmed because a surrounding space would end up inside the Bearer header.
        this.token = installmentsKey == null ? "" : installmentsKey.trim();
        String base = Util.isEmpty(o.baseUrl) ? INSTALLMENTS_BASE : o.baseUrl;
        if (base.endsWith("/")) {
            // All trailing slashes are removed so that appending paths such as "/open" never
            // produces "//".
            base = base.replaceAll("/+$", "");
        }
        this.baseUrl = base;
        // A timeout of zero or below falls back to 20 seconds.
        this.timeout = Duration.ofSeconds(o.timeoutSeconds > 0 ? o.timeoutSeconds : 20);
    }

    /** @return the FULL versioned base URL every request is sent to. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Normalizes an Iranian mobile to canonical 09xxxxxxxxx. Strips spaces/BOM/dashes/parens/dots,
     * folds Persian+Arabic digits, converts +98/0098/98/9-prefix.
     *
     * @throws AlraVoException if not a valid 09xxxxxxxxx.
     */
    public static String normalizeMobile(String input) throws AlraVoException {
        String s = input == null ? "" : input;
        StringBuilder b = new StringBuilder(s.length());
        // Persian and Arabic-Indic digits are folded to ASCII before the prefix checks, so "+۹۸۹…"
        // is handled like "+989…".
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '\u06F0' && c <= '\u06F9') {
                b.append((char) ('0' + (c - '\u06F0')));
            } else if (c >= '\u0660' && c <= '\u0669') {
                b.append((char) ('0' + (c - '\u0660')));
            } else if (Character.isWhitespace(c)
                    || Character.isSpaceChar(c)
                    // ZWNBSP / BOM + dashes/parens/dots.
                    || c == '\uFEFF' || c == '-' || c == '(' || c == ')' || c == '.') {
                continue;
            } else {
                b.append(c);
            }
        }
        String m = b.toString();
        // The prefix rewrites run in order and at most one applies; for example "989121234567"
        // becomes "09121234567" and "9121234567" becomes "09121234567".
        if (m.startsWith("+98")) m = "0" + m.substring(3);
        else if (m.startsWith("0098")) m = "0" + m.substring(4);
        else if (m.matches("98\\d{10}")) m = "0" + m.substring(2);
        else if (m.matches("9\\d{9}")) m = "0" + m;
        // Any other character left over, such as a letter, fails this final check.
        if (!m.matches("09\\d{9}")) {
            throw Util.invalid("mobile", "شمارهٔ موبایل باید به شکل 09xxxxxxxxx باشد.");
        }
        return m;
    }

    /**
     * Buyer's open, payable installments by mobile; empty list when none.
     *
     * @throws AlraVoException transport / API failure
     */
    public List<OpenInstallment> getOpenInstallments(String mobile) throws AlraVoException {
        String m = normalizeMobile(mobile);
        // The mobile is already validated at this point; encoding it keeps the query string well
        // formed.
        JsonObject json = request("GET", "/open?mobile=" + Util.encodeUriComponent(m), null);
        List<OpenInstallment> rows = new ArrayList<>();
        JsonElement data = json.get("data");
        if (data != null && data.isJsonArray()) {
            for (JsonElement it : data.getAsJsonArray()) {
                // Rows that are not objects are skipped, and a missing or non-array data field
                // gives an empty list.
                if (it.isJsonObject()) {
                    rows.add(toOpenInstallment(it.getAsJsonObject()));
                }
            }
        }
        return rows;
    }

    /** Inputs to {@link InstallmentsClient#attachInstallment(long, AttachRef)}. One of the two. */
    public static class AttachRef {
        public String authority;
        public String transactionId;

        /** Factory: build a ref from an authority token. */
        public static AttachRef byAuthority(String authority) {
            AttachRef r = new AttachRef();
            r.authority = authority;
            return r;
        }

        /** Factory: build a ref from a numeric transaction id. */
        public static AttachRef byTransactionId(long transactionId) {
            AttachRef r = new AttachRef();
            r.transactionId = String.valueOf(transactionId);
            return r;
        }

        /** Factory: build a ref from a string transaction id. */
        public static AttachRef byTransactionId(String transactionId) {
            AttachRef r = new AttachRef();
            r.transactionId = transactionId;
            return r;
        }
    }

    /** Result of {@link #attachInstallment(long, AttachRef)}. */
    public static class AttachResult {
        public long installmentId;
        public String status;
        public boolean attached;
        public JsonObject installment;
        public JsonObject raw;
    }

    /** Attaches a payment to an installment, sending EXACTLY ONE of transactionId/authority. */
    public AttachResult attachInstallment(long installmentId, AttachRef ref)
            throws AlraVoException {
        return attachInstallment(String.valueOf(installmentId), ref);
    }

    /** Attaches a payment to an installment, sending EXACTLY ONE of transactionId/authority. */
    public AttachResult attachInstallment(String installmentId, AttachRef ref)
            throws AlraVoException {
        long instId = Util.positiveLong(installmentId, "installmentId");
        boolean hasAuth = ref != null && !Util.isEmpty(ref.authority);
        boolean hasTx = ref != null && !Util.isEmpty(ref.transactionId);
        // Both fields present or both absent is rejected before any request is made.
        if (hasAuth == hasTx) {
            throw Util.invalid("authority|transactionId", "دقیقاً یکی از transactionId یا authority باید ارسال شود.");
        }
        JsonObject body = new JsonObject();
        if (hasAuth) {
            body.addProperty("authority", ref.authority);
        } else {
            // transactionId is validated as a positive number and sent as a JSON number, not as a
            // string.
            body.addProperty("transactionId", Util.positiveLong(ref.transactionId, "transactionId"));
        }
        JsonObject json = request("POST", "/" + instId + "/attach", body);
        JsonObject data = Util.object(json, "data");
        if (data == null) {
            data = new JsonObject();
        }
        AttachResult r = new AttachResult();
        Long respId = Util.longOrNull(data.get("id"));
        if (respId == null) {
            respId = Util.longOrNull(data.get("installmentId"));
        }
        // The id in the response is preferred when present; otherwise the id that was requested is
        // kept.
        r.installmentId = respId != null ? respId : instId;
        r.status = Util.string(data, "status");
        // attached is always true once request() returns; any failure has already been thrown.
        r.attached = true;
        r.installment = data;
        r.raw = json;
        return r;
    }

    /** One open installment row (mirrors the /open payload). */
    public static class OpenInstallment {
        public long installmentId;
        public String planNumber;
        public int sequence;
        public String dueDate;
        public String amount;
        public String paidAmount;
        public String penaltyAmount;
        public String status;
        public String payableAmount;
        public String penaltyOutstanding;
        public boolean collectPenalty;
        public JsonObject raw;
    }

    private static OpenInstallment toOpenInstallment(JsonObject o) {
        OpenInstallment i = new OpenInstallment();
        Long id = Util.longOrNull(o.get("installmentId"));
        // A missing or non-numeric installmentId becomes 0, which is never a valid id for
        // attachInstallment.
        i.installmentId = id != null ? id : 0L;
        i.planNumber = Util.string(o, "planNumber");
        i.sequence = Util.intOr(o, "sequence", 0);
        i.dueDate = Util.string(o, "dueDate");
        i.amount = Util.string(o, "amount");
        i.paidAmount = Util.string(o, "paidAmount");
        i.penaltyAmount = Util.string(o, "penaltyAmount");
        i.status = Util.string(o, "status");
        i.payableAmount = Util.string(o, "payableAmount");
        i.penaltyOutstanding = Util.string(o, "penaltyOutstanding");
        JsonElement cp = o.get("collectPenalty");
        // Only a real JSON boolean true counts; "true" as a string reads as false.
        i.collectPenalty = cp != null && cp.isJsonPrimitive() && cp.getAsJsonPrimitive().isBoolean() && cp.getAsBoolean();
        i.raw = o;
        return i;
    }

    /** Sends a request; rejects a {@code success:false} envelope and maps a 403 onto {@code FEATURE_DISABLED}. */
    private JsonObject request(String method, String path, JsonObject body)
            throws AlraVoException {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        headers.put("User-Agent", Http.USER_AGENT);
        // Without a body the payload stays empty, and Http.send then sends no body and no
        // Content-Type.
        String payload = "";
        if (body != null) {
            payload = Util.GSON.toJson(body);
            headers.put("Content-Type", "application/json");
        }

        Http.Response res = Http.send(method, baseUrl + path, headers, payload, timeout);
        // Every 403 is reported as FEATURE_DISABLED, whatever code the body carried; the rest of
        // the parsed error is kept.
        if (res.status == 403) {
            AlraVoException e = Errors.fromResponse(res.status, res.json, res.retryAfter);
            e.overrideCode("FEATURE_DISABLED");
            throw e;
        }
        if (res.status < 200 || res.status >= 300) {
            throw Errors.fromResponse(res.status, res.json, res.retryAfter);
        }
        // A 2xx reply that is not a JSON object is reported with code -31 but as a non-network
        // error, with the real status.
        if (!(res.json instanceof JsonObject)) {
            throw new AlraVoException("پاسخ نامعتبر از سرور دریافت شد.", -31, res.status, null, false);
        }
        JsonObject json = (JsonObject) res.json;
        // A 2xx reply with success:false is still treated as a failure and parsed like an error
        // body.
        if (Util.isFalse(json, "success")) {
            throw Errors.fromResponse(res.status, json, res.retryAfter);
        }
        return json;
    }
}
