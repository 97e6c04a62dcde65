package com.alravo.sdk;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing for the gateway's {@code /v2} API. Both versions are HMAC-SHA256 with the
 * secret key, written as lowercase hex, over lines joined with {@code "\n"}:
 *
 * <pre>
 * v1: METHOD \n path \n query \n timestamp \n body
 * v2: METHOD \n rawPath \n rawQuery \n timestamp \n nonce \n hex(SHA-256(body bytes))
 * </pre>
 *
 * METHOD is upper case. In v1, path is the endpoint after {@code /v2/} with no leading slash
 * (for example {@code payments/abc/cancel}), query is {@link #phpHttpBuildQuery} of the query map
 * and body the JSON string ("" when none); v1 sends {@code X-Signature} and {@code X-Timestamp},
 * and the client adds {@code X-Nonce}, which is not signed. In v2, rawPath and rawQuery are taken
 * from the URL as sent ("" when there is no query) and the headers are
 * {@code X-Signature-Version: 2}, {@code X-Timestamp}, {@code X-Nonce} and {@code X-Signature}.
 * The timestamp is Unix time in seconds.
 */
final class RequestSignature {
    private RequestSignature() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** {@code k=v&...} in the map's order, each part encoded like PHP's urlencode; "" when empty. */
    static String phpHttpBuildQuery(Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            // '&' only goes between pairs, so an empty map yields "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(phpUrlencode(e.getKey())).append('=').append(phpUrlencode(e.getValue()));
        }
        return sb.toString();
    }

    private static String phpUrlencode(String value) {
        // PHP leaves only letters, digits and "-_." as they are; URLEncoder also leaves "*".
        return Util.formEncode(value).replace("*", "%2A");
    }

    /** The v1 signature of a request (see the class comment). */
    static String signV1(String secret, String method, String path, String body, Map<String, String> query,
                         String timestamp) {
        // A null body signs as "", so the v1 canonical string always has five lines.
        String canonical = String.join("\n", method.toUpperCase(Locale.ROOT), path,
                phpHttpBuildQuery(query), timestamp, body == null ? "" : body);
        return hmacHex(secret, canonical);
    }

    /**
     * The v2 signature headers of a request (see the class comment). A null timestamp means now,
     * a null nonce a fresh {@link #generateNonce()}.
     */
    static Map<String, String> headers(String secret, String method, String rawPath, String rawQuery,
                                       byte[] body, String timestamp, String nonce) {
        // Seconds, not milliseconds: 12345678 ms gives "12345".
        String ts = timestamp != null ? timestamp : String.valueOf(System.currentTimeMillis() / 1000L);
        String n = nonce != null ? nonce : generateNonce();
        String bodyHash;
        try {
            // A null body is hashed as zero bytes, so the v2 canonical string always has six
            // lines.
            bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body == null ? new byte[0] : body));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256 and HmacSHA256, so this is wrapped
            // unchecked instead of being declared.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
        // The server rebuilds this string the same way, so the field order and the "\n" separators
        // must not change.
        String canonical = String.join("\n", method.toUpperCase(Locale.ROOT), rawPath,
                rawQuery == null ? "" : rawQuery, ts, n, bodyHash);
        // LinkedHashMap keeps the headers in the order they are put.
        Map<String, String> out = new LinkedHashMap<>();
        out.put("X-Signature-Version", "2");
        out.put("X-Timestamp", ts);
        out.put("X-Nonce", n);
        out.put("X-Signature", hmacHex(secret, canonical));
        return out;
    }

    /** A fresh random nonce: 16 bytes from a SecureRandom as hex. */
    static String generateNonce() {
        // 16 bytes give 32 lowercase hex characters.
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hmacHex(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    private static String hex(byte[] bytes) {
        // HexFormat.of() writes lowercase, which is what both signature versions expect.
        return HexFormat.of().formatHex(bytes);
    }
}
