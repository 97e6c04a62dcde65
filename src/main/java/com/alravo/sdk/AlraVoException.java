package com.alravo.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Structured, machine-readable error raised by the AlraVo SDK. Classify on
 * {@link #getHttpStatus()}, {@link #getCodeString()} and {@link #getBlockers()} — never the
 * human-readable message. Extends {@link Exception} so every SDK call is checked.
 */
public class AlraVoException extends Exception {
    private static final long serialVersionUID = 2L;

    /** Business code as a string. */
    private String codeString;
    /** Numeric form of {@link #codeString}; 0 when the code is not numeric. */
    private int code;
    /** HTTP status, or 0 for network-layer (synthetic) errors. */
    private int httpStatus;
    /** Envelope status code; null when the body carries none. */
    private Integer statusCode;
    /** True when the request failed at the transport layer. */
    private boolean networkError;
    /** Doc-code string (e.g. {@code "VALIDATION_ERROR"}) from {@code error.type}. */
    private String type;
    /** Endpoint-specific details; normalised to a {@link JsonObject} (never a JsonNull). */
    private transient JsonObject details;
    /** Blockers; {@link JsonObject} list, never null. */
    private transient List<JsonObject> blockers;
    /** Retry-After header as whole seconds; null if absent/invalid. */
    private Integer retryAfter;
    /** OAuth2 error code. */
    private String oauthError;
    /** Request id (from {@code meta.request_id}). */
    private String requestId;
    // Transient: the raw body is a JsonElement, which Java serialization cannot handle.
    private transient JsonElement body;

    /** Canonical constructor — builds the message and wires every field. */
    public AlraVoException(String message, int code, int httpStatus, Integer statusCode, boolean networkError) {
        super(message);
        this.code = code;
        // The string form is derived from the numeric code, so for example code 0 gives "0".
        this.codeString = String.valueOf(code);
        this.httpStatus = httpStatus;
        this.statusCode = statusCode;
        this.networkError = networkError;
        this.details = new JsonObject();
        this.blockers = new ArrayList<>();
    }

    /** Two-arg message + numeric-code form. */
    public AlraVoException(String message, int code) {
        this(message, code, 0, null, false);
    }

    /** Two-arg message + string-code form. */
    public AlraVoException(String message, String code) {
        // This constructor does not set statusCode or networkError, so they keep their defaults of
        // null and false.
        super(message);
        this.httpStatus = 0;
        this.details = new JsonObject();
        this.blockers = new ArrayList<>();
        applyStringCode(code);
    }

    /** @return the numeric business code. */
    public int getCode() {
        return code;
    }

    /** @return the business code as a string; prefer over {@link #getCode()} for comparisons. */
    public String getCodeString() {
        return codeString;
    }

    /**
     * @param value code value.
     * @return {@code true} when this exception's business code equals the given value.
     */
    public boolean hasCode(String value) {
        return codeString != null && codeString.equals(value);
    }

    /** @return the HTTP status, or 0 for network-layer errors. */
    public int getHttpStatus() {
        return httpStatus;
    }

    /** @return the envelope status code, or null. */
    public Integer getStatusCode() {
        return statusCode;
    }

    /** @return whether the failure happened at the network layer. */
    public boolean isNetworkError() {
        return networkError;
    }

    /** @return the doc-code string (e.g. {@code "VALIDATION_ERROR"}). */
    public String getType() {
        return type;
    }

    /** @return the endpoint-specific details object (never null). */
    public JsonObject getDetails() {
        return details;
    }

    /** @return the blockers list (never null). */
    public List<JsonObject> getBlockers() {
        return blockers;
    }

    /** @return the Retry-After header as whole seconds, or null. */
    public Integer getRetryAfter() {
        return retryAfter;
    }

    /** @return the OAuth2 error code, or null when not an OAuth2 response. */
    public String getOauthError() {
        return oauthError;
    }

    /** @return the request id, or null. */
    public String getRequestId() {
        return requestId;
    }

    /** @return the raw response body as a {@link JsonElement}, or null (diagnostics). */
    public JsonElement getBody() {
        return body;
    }

    /** Applies a string business code; a non-numeric code leaves {@link #code} 0. */
    private void applyStringCode(String value) {
        // A null or empty code becomes "0", so codeString is never null after this call.
        String s = (value == null || value.isEmpty()) ? "0" : value;
        this.codeString = s;
        int n = 0;
        // At most 9 digits are parsed, which keeps the value inside int range; longer or
        // non-numeric codes keep the string and leave code 0.
        if (s.matches("-?\\d{1,9}")) {
            n = Integer.parseInt(s);
        }
        this.code = n;
    }

    /**
     * Internal — force the code to a specific value (used by the installments client to map a
     * 403 onto {@code FEATURE_DISABLED}).
     */
    void overrideCode(String value) {
        applyStringCode(value);
    }

    /**
     * Internal — set the code from a raw {@link JsonElement} of ANY shape (number, numeric
     * string, non-numeric string, null).
     */
    void applyCode(JsonElement element) {
        if (element == null) {
            // A missing element leaves the code unchanged, whereas an explicit JSON null resets it
            // to "0".
            return; // keep the current code
        }
        if (element.isJsonNull()) {
            applyStringCode("0");
            return;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            // Numeric codes are truncated to int, so 4.9 becomes "4"; values beyond int range wrap
            // around.
            applyStringCode(String.valueOf(element.getAsJsonPrimitive().getAsBigDecimal().intValue()));
            return;
        }
        // Objects and arrays are stored as their JSON text, so hasCode only matches on that exact
        // text.
        applyStringCode(element.isJsonPrimitive() ? element.getAsString() : element.toString());
    }

    void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    void setType(String type) {
        this.type = type;
    }

    void setDetails(JsonObject details) {
        this.details = details == null ? new JsonObject() : details;
    }

    void setBlockers(List<JsonObject> blockers) {
        this.blockers = blockers == null ? new ArrayList<>() : blockers;
    }

    void setRetryAfter(Integer retryAfter) {
        this.retryAfter = retryAfter;
    }

    void setOauthError(String oauthError) {
        this.oauthError = oauthError;
    }

    void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    void setBody(JsonElement body) {
        this.body = body;
    }

}
