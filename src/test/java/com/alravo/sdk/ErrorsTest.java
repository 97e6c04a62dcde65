/*
 * Checks how Errors.fromResponse turns an HTTP status, a parsed JSON body and a raw Retry-After
 * header into an AlraVoException, and how Errors.parseRetryAfter reads that header. The body
 * shapes covered are a non-object body, the success/error envelope with a nested error object, a
 * flat body with statusCode, an OAuth error, string and numeric codes, and a body with none of
 * these. Each case builds the exception through the map helper and checks what the getters return.
 */
package com.alravo.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

class ErrorsTest {
    /**
     * Parses the body text with Gson first; a null body is passed on as null instead of being
     * parsed. retryAfter is passed through as the raw header text.
     */
    private static AlraVoException map(int status, String body, String retryAfter) {
        return Errors.fromResponse(status, body == null ? null : JsonParser.parseString(body), retryAfter);
    }

    @Test
    void nonObjectBodyUsesHttpStatusAsCode() {
        // An array has no fields to read, so the expected code is the HTTP status 502. The header
        // "7" is expected as 7 seconds, and the array itself is kept as the body.
        AlraVoException e = map(502, "[1]", "7");
        assertEquals(502, e.getCode());
        assertEquals(7, e.getRetryAfter());
        assertTrue(e.getBody().isJsonArray());
    }

    @Test
    void errorEnvelopeGivesCodeTypeDetailsAndRequestId() {
        // The nested error object is expected to win over the outer fields. The message is
        // "amount" from error.message, not the outer "bad", and status_code 422 is expected both
        // as the HTTP status and as the status code.
        AlraVoException e = map(422, "{\"success\":false,\"status_code\":422,\"message\":\"bad\","
                + "\"error\":{\"code\":\"VALIDATION_ERROR\",\"type\":\"VALIDATION_ERROR\",\"message\":\"amount\","
                + "\"details\":{\"amount\":[\"required\"]}},\"meta\":{\"request_id\":\"r1\"}}", null);
        assertTrue(e.hasCode("VALIDATION_ERROR"));
        assertEquals("amount", e.getMessage());
        assertEquals(422, e.getHttpStatus());
        assertEquals(422, e.getStatusCode());
        assertEquals("VALIDATION_ERROR", e.getType());
        assertEquals("required", e.getDetails().getAsJsonArray("amount").get(0).getAsString());
        assertEquals("r1", e.getRequestId());
    }

    @Test
    void flatStatusCodeJoinsMessagesAndTakesExplicitCode() {
        // Status 0 is passed so that the expected HTTP status 409 can only come from the body's
        // statusCode. The two messages are expected joined with an Arabic comma and a space, and
        // also kept whole under details.messages.
        AlraVoException e = map(0, "{\"statusCode\":409,\"message\":[\"a\",\"b\"],\"code\":\"ALREADY_PAID\","
                + "\"error\":\"Conflict\"}", null);
        assertTrue(e.hasCode("ALREADY_PAID"));
        assertEquals(409, e.getHttpStatus());
        assertEquals("a، b", e.getMessage());
        assertEquals("Conflict", e.getType());
        assertEquals(2, e.getDetails().getAsJsonArray("messages").size());
    }

    @Test
    void oauthErrorKeepsErrorAndDescription() {
        // In an OAuth-style body, error is expected as both the OAuth error and the code, and
        // error_description as the message. Other fields, such as error_uri, are expected in
        // details.
        AlraVoException e = map(400, "{\"error\":\"invalid_grant\",\"error_description\":\"expired\","
                + "\"error_uri\":\"https://x\"}", null);
        assertEquals("invalid_grant", e.getOauthError());
        assertTrue(e.hasCode("invalid_grant"));
        assertEquals("expired", e.getMessage());
        assertEquals("https://x", e.getDetails().get("error_uri").getAsString());
    }

    @Test
    void stringCodeKeepsObjectBlockersOnly() {
        // Only objects in blockers are expected to survive, so of {"k":1} and "x" just one is
        // kept. With no message in the body, the code string is expected to serve as the message.
        AlraVoException e = map(403, "{\"code\":\"KYC_REQUIRED\",\"blockers\":[{\"k\":1},\"x\"]}", null);
        assertTrue(e.hasCode("KYC_REQUIRED"));
        assertEquals("KYC_REQUIRED", e.getMessage());
        assertEquals(1, e.getBlockers().size());
    }

    @Test
    void numericCodeKeepsSignatureVersionHints() {
        // A numeric code is kept as the code. A text status ("x") is not taken as a status code,
        // so getStatusCode is null, and the signature version fields are expected in details.
        AlraVoException e = map(401, "{\"code\":-12,\"status\":\"x\",\"signature_version\":1,"
                + "\"min_signature_version\":2}", null);
        assertEquals(-12, e.getCode());
        assertNull(e.getStatusCode());
        assertEquals(2, e.getDetails().get("min_signature_version").getAsInt());
    }

    @Test
    void unknownShapeFallsBackToStatusCode() {
        // This body has no code or error object, so the expected code is the body's status_code
        // 503. The HTTP status stays the 500 that was passed in.
        AlraVoException e = map(500, "{\"status_code\":503,\"message\":\"down\",\"meta\":{\"request_id\":\"r2\"}}", null);
        assertEquals(503, e.getCode());
        assertEquals(500, e.getHttpStatus());
        assertEquals("down", e.getMessage());
        assertEquals("r2", e.getRequestId());
    }

    @Test
    void retryAfterReadsSecondsDatesAndRejectsJunk() {
        // Spaces around a seconds value are expected to be trimmed.
        assertEquals(120, Errors.parseRetryAfter(" 120 "));
        // This is an HTTP-date 90 seconds ahead. The accepted range of 81 to 91 leaves room for
        // the time that passes between formatting here and parsing inside parseRetryAfter.
        String later = ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(90).format(DateTimeFormatter.RFC_1123_DATE_TIME);
        int seconds = Errors.parseRetryAfter(later);
        assertTrue(seconds > 80 && seconds <= 91, String.valueOf(seconds));
        // A date already in the past is expected to give 0 rather than a negative count.
        assertEquals(0, Errors.parseRetryAfter("Mon, 01 Jan 2001 00:00:00 GMT"));
        // Text that is neither a number nor a date is expected to give null, and so is a negative
        // number on the next line.
        assertNull(Errors.parseRetryAfter("soon"));
        assertNull(Errors.parseRetryAfter("-5"));
    }
}
