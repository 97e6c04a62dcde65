/*
 * Sends one HTTP request through a shared JDK HttpClient and returns the status, raw text, parsed
 * JSON and Retry-After value. Transport failures are thrown as network AlraVoExceptions with
 * httpStatus 0 and networkError set. Non-2xx statuses are returned and not thrown, so callers can
 * pass them to Errors.fromResponse.
 */
package com.alravo.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/** Minimal JDK {@link HttpClient} transport wrapper. */
final class Http {
    private Http() {
    }

    static final String VERSION = AlraVoClient.VERSION;
    static final String USER_AGENT = "AlraVo-Java-SDK/" + VERSION;

    /**
     * One client serves every call; its 10 s connect timeout is fixed, while each request also
     * gets the caller's overall timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** A transport-level response. */
    static final class Response {
        final int status;
        final String text;
        /**
         * This is null when the body is empty or is not valid JSON; text keeps the raw body in
         * every case.
         */
        final JsonElement json;
        final String retryAfter;

        Response(int status, String text, JsonElement json, String retryAfter) {
            this.status = status;
            this.text = text;
            this.json = json;
            this.retryAfter = retryAfter;
        }
    }

    /** Sends an HTTP request. Throws a network {@link AlraVoException} on transport failure. */
    static Response send(String method, String url, Map<String, String> headers, String body, Duration timeout)
            throws AlraVoException {
        HttpResponse<String> response;
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder().uri(URI.create(url)).timeout(timeout);
            for (Map.Entry<String, String> h : headers.entrySet()) {
                builder.header(h.getKey(), h.getValue());
            }
            // A null or empty body sends no body; setting the method explicitly lets GET and POST
            // share this path.
            HttpRequest.BodyPublisher publisher = (body == null || body.isEmpty())
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
            builder.method(method, publisher);
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw network(e);
        } catch (Exception e) {
            // Besides I/O errors and timeouts, this also catches the IllegalArgumentException that
            // URI.create or header validation throws, so every failure before a response becomes a
            // network exception.
            throw network(e);
        }

        String text = response.body();
        JsonElement json = null;
        if (text != null && !text.isEmpty()) {
            try {
                json = JsonParser.parseString(text);
            } catch (RuntimeException ignore) {
                json = null;
            }
        }
        // Only the first Retry-After header is kept raw; converting it to seconds is left to
        // Errors.parseRetryAfter.
        String retryAfter = response.headers().firstValue("Retry-After").orElse(null);
        return new Response(response.statusCode(), text, json, retryAfter);
    }

    private static AlraVoException network(Exception e) {
        String msg = e.getMessage();
        // The exception's own message is used when it has one; otherwise the generic network text
        // is used.
        if (msg == null || msg.isEmpty()) {
            msg = "خطای شبکه در ارتباط با سرور.";
        }
        return new AlraVoException(msg, -31, 0, null, true);
    }
}
