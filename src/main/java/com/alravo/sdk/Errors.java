/*
 * Turns an HTTP error status, its parsed JSON body and the raw Retry-After header into one
 * AlraVoException. fromResponse tries body shapes in a fixed order: a nested error object, a flat
 * numeric statusCode, an OAuth2-style string error, a string code with blockers, a numeric code
 * with signature hints, and then a fallback. The first shape that matches wins. Every object-body
 * branch ends in finish, which attaches the body and the Retry-After seconds; parseRetryAfter is
 * public and can be used on its own.
 */
package com.alravo.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

/** Builds a rich {@link AlraVoException} from an HTTP error response. */
public final class Errors {
    private Errors() {
    }

    private static final String UNKNOWN_IPG = "خطای ناشناخته از درگاه.";

    /** Builds a rich {@link AlraVoException} from an HTTP error response. */
    public static AlraVoException fromResponse(int status, JsonElement body, String retryAfter) {
        // Parsed up front so that every branch, including the non-object one, carries the same
        // retry value.
        Integer retry = parseRetryAfter(retryAfter);
        // Arrays, primitives, JsonNull and unparseable text (passed in as null) all land here,
        // with the HTTP status as both code and httpStatus; a JsonNull body is stored as null.
        if (!(body instanceof JsonObject)) {
            AlraVoException err = new AlraVoException(
                    "پاسخ خطای HTTP " + status + " از سرور دریافت شد.", status, status, null, false);
            err.setBody(body != null && !body.isJsonNull() ? body : null);
            err.setRetryAfter(retry);
            return err;
        }
        JsonObject b = (JsonObject) body;
        String requestId = null;
        // Only the nested-error branch and the fallback copy this request id onto the exception.
        JsonObject meta = Util.object(b, "meta");
        if (meta != null) {
            requestId = Util.nonEmptyString(meta.get("request_id"));
        }

        Integer statusCode = Util.intOrNull(b.get("status_code"));

        // 1. Nested error envelope (also carries error.code / error.type).
        JsonElement errElem = b.get("error");
        // This check must run before branch 3, because an object-valued error would otherwise be
        // misread as an OAuth2 error.
        if (errElem != null && errElem.isJsonObject()) {
            JsonObject errObj = errElem.getAsJsonObject();
            String message = Util.nonEmptyString(errObj.get("message"));
            if (message == null) {
                message = Util.nonEmptyString(b.get("message"));
            }
            if (message == null) {
                message = UNKNOWN_IPG;
            }
            AlraVoException err = new AlraVoException(message, status, status, statusCode, false);
            // When error.code is absent, applyCode gets null and keeps the status-derived code, so
            // a 422 with no code yields code 422.
            err.applyCode(errObj.get("code"));
            err.setType(Util.nonEmptyString(errObj.get("type")));
            JsonObject details = Util.object(errObj, "details");
            // The deep copy keeps details from sharing nodes with the body that finish stores.
            err.setDetails(details != null ? details.deepCopy() : new JsonObject());
            err.setRequestId(requestId);
            return finish(err, b, retry);
        }

        // 2. Flat error with a numeric statusCode.
        JsonElement nestStatus = b.get("statusCode");
        // Only a JSON number qualifies; a string such as "400" falls through to the later
        // branches.
        if (nestStatus != null && nestStatus.isJsonPrimitive() && nestStatus.getAsJsonPrimitive().isNumber()) {
            List<String> messages = null;
            JsonElement msgElem = b.get("message");
            // An array message is joined with the separator and also kept as details.messages; for
            // example ["a","b"] becomes "a، b".
            if (msgElem != null && msgElem.isJsonArray()) {
                messages = new ArrayList<>();
                for (JsonElement el : msgElem.getAsJsonArray()) {
                    messages.add(el.isJsonPrimitive() ? el.getAsString() : el.toString());
                }
            }
            String message;
            if (messages != null) {
                message = String.join("، ", messages);
            } else {
                message = Util.nonEmptyString(msgElem);
                if (message == null) message = Util.nonEmptyString(errElem);
                if (message == null) message = "خطای ناشناخته از سرور.";
            }
            int ns = nestStatus.getAsInt();
            // The code comes from the body's statusCode, while httpStatus keeps the transport
            // status unless that is 0. For example, HTTP 400 with statusCode 422 gives code 422
            // and httpStatus 400.
            AlraVoException err = new AlraVoException(message, ns, status != 0 ? status : ns, statusCode, false);
            JsonElement nestCode = b.get("code");
            // An explicit non-null code replaces the statusCode-derived code.
            if (nestCode != null && !nestCode.isJsonNull()) {
                err.applyCode(nestCode);
            }
            // Here a string error becomes the type and not oauthError, because this branch runs
            // before the OAuth2 one.
            if (errElem != null && errElem.isJsonPrimitive() && errElem.getAsJsonPrimitive().isString()) {
                err.setType(errElem.getAsString());
            }
            JsonObject details = Util.object(b, "details");
            JsonObject det = details != null ? details.deepCopy() : new JsonObject();
            if (messages != null) {
                JsonArray arr = new JsonArray();
                for (String m : messages) {
                    arr.add(m);
                }
                det.add("messages", arr);
            }
            err.setDetails(det);
            return finish(err, b, retry);
        }

        // 3. OAuth2-style errors.
        if (errElem != null && errElem.isJsonPrimitive() && errElem.getAsJsonPrimitive().isString()) {
            String oauthError = errElem.getAsString();
            String desc = Util.nonEmptyString(b.get("error_description"));
            // error_description is preferred as the message; the error string is the fallback.
            AlraVoException err = new AlraVoException(desc != null ? desc : oauthError, status, status, null, false);
            // A non-numeric OAuth2 code such as "invalid_grant" sets codeString and leaves the
            // numeric code at 0.
            err.applyCode(errElem);
            // An empty error string sets oauthError to null, and applyStringCode turns the code
            // into "0".
            err.setOauthError(oauthError.isEmpty() ? null : oauthError);
            String uri = Util.nonEmptyString(b.get("error_uri"));
            JsonObject details = new JsonObject();
            if (uri != null) {
                details.addProperty("error_uri", uri);
            }
            err.setDetails(details);
            return finish(err, b, retry);
        }

        // 4. String business code + blockers[].
        JsonElement codeElem = b.get("code");
        // An empty string code skips this branch; because it is not a number, it also skips branch
        // 5 and reaches the fallback.
        if (codeElem != null && codeElem.isJsonPrimitive() && codeElem.getAsJsonPrimitive().isString()
                && !codeElem.getAsString().isEmpty()) {
            String codeStr = codeElem.getAsString();
            String message = Util.nonEmptyString(b.get("message"));
            AlraVoException err = new AlraVoException(message != null ? message : codeStr, status, status, null, false);
            err.applyCode(codeElem);
            List<JsonObject> blockers = new ArrayList<>();
            JsonElement bl = b.get("blockers");
            if (bl != null && bl.isJsonArray()) {
                // Blocker entries that are not objects are dropped, so getBlockers only ever sees
                // objects.
                for (JsonElement it : bl.getAsJsonArray()) {
                    if (it.isJsonObject()) {
                        blockers.add(it.getAsJsonObject());
                    }
                }
            }
            err.setBlockers(blockers);
            JsonObject details = Util.object(b, "details");
            err.setDetails(details != null ? details.deepCopy() : new JsonObject());
            return finish(err, b, retry);
        }

        // 5. Numeric `code` plus `signature_version` hints.
        if (codeElem != null && codeElem.isJsonPrimitive() && codeElem.getAsJsonPrimitive().isNumber()) {
            String message = Util.nonEmptyString(b.get("message"));
            // A top-level status key, when present, takes precedence over status_code as the
            // envelope status.
            Integer bodyStatus = b.has("status") ? Util.intOrNull(b.get("status")) : statusCode;
            AlraVoException err = new AlraVoException(message != null ? message : "خطای امضای درخواست.", status, status, bodyStatus, false);
            err.applyCode(codeElem);
            JsonObject details = new JsonObject();
            // Only these two signature keys become details; the rest of the body stays reachable
            // through getBody.
            if (b.has("signature_version")) {
                details.add("signature_version", b.get("signature_version"));
            }
            if (b.has("min_signature_version")) {
                details.add("min_signature_version", b.get("min_signature_version"));
            }
            err.setDetails(details);
            return finish(err, b, retry);
        }

        // 6. Fallback — unknown shape.
        int code = fallbackCode(status, statusCode, b);
        String message = Util.nonEmptyString(b.get("message"));
        AlraVoException err = new AlraVoException(message != null ? message : UNKNOWN_IPG, code, status, statusCode, false);
        err.setRequestId(requestId);
        return finish(err, b, retry);
    }

    private static AlraVoException finish(AlraVoException err, JsonObject b, Integer retry) {
        // The whole body object is stored as-is for diagnostics.
        err.setBody(b);
        err.setRetryAfter(retry);
        return err;
    }

    private static int fallbackCode(int status, Integer statusCode, JsonObject b) {
        if (statusCode != null) {
            return statusCode;
        }
        JsonElement s = b.get("status");
        if (s != null && s.isJsonPrimitive() && s.getAsJsonPrimitive().isNumber()) {
            return s.getAsInt();
        }
        return status;
    }

    /** Parses the {@code Retry-After} header (delta-seconds or HTTP-date) into whole seconds. */
    public static Integer parseRetryAfter(String retryAfter) {
        if (retryAfter == null) {
            return null;
        }
        String value = retryAfter.trim();
        if (value.isEmpty()) {
            return null;
        }
        // Plain delta-seconds are clamped to Integer.MAX_VALUE, so "120" becomes 120.
        if (value.matches("\\d+")) {
            try {
                long seconds = Long.parseLong(value);
                return (int) Math.min(seconds, Integer.MAX_VALUE);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        try {
            ZonedDateTime when = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
            long delta = when.toInstant().toEpochMilli() - System.currentTimeMillis();
            // The remaining time is rounded up, so a date 1.2 s ahead gives 2; a date in the past
            // is clamped to 0.
            long seconds = (long) Math.ceil(delta / 1000.0);
            return (int) Math.max(0, Math.min(seconds, Integer.MAX_VALUE));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
