package com.alravo.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/** Internal helpers shared by the clients: parameter checks, JSON reads and encodings. */
final class Util {
    private Util() {
    }

    /** Writes request bodies; "=", "&amp;" and "&lt;" in URLs stay as they are. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** @throws AlraVoException {@link #required(String)} when the value is null or empty. */
    static void requireParam(String value, String name) throws AlraVoException {
        if (isEmpty(value)) {
            throw required(name);
        }
    }

    /** A missing parameter: code -2, with the parameter name in {@code details.field}. */
    static AlraVoException required(String name) {
        return invalid(name, "پارامتر «" + name + "» الزامی است.");
    }

    /** An invalid parameter: code -2, with the parameter name in {@code details.field}. */
    static AlraVoException invalid(String name, String message) {
        AlraVoException e = new AlraVoException(message, -2);
        JsonObject details = new JsonObject();
        details.addProperty("field", name);
        e.setDetails(details);
        return e;
    }

    /** @return the value when it is above 0. @throws AlraVoException code -2 otherwise. */
    static long positiveLong(long value, String name) throws AlraVoException {
        if (value <= 0) {
            throw invalid(name, "پارامتر «" + name + "» باید عدد صحیح مثبت باشد.");
        }
        return value;
    }

    /** @return the trimmed digits as a long above 0. @throws AlraVoException code -2 otherwise. */
    static long positiveLong(String value, String name) throws AlraVoException {
        // Null becomes "", which then fails the digit check. Surrounding spaces are allowed, so "
        // 15000 " is accepted.
        String s = value == null ? "" : value.trim();
        long n = 0;
        // Only plain digits pass, so "-5", "+5" and "15000.5" all end as 0 and are rejected. The
        // 19-digit cap keeps longer strings away from parseLong. A 19-digit value above
        // Long.MAX_VALUE, such as 9999999999999999999, throws and is mapped to 0.
        if (s.matches("\\d{1,19}")) {
            try {
                n = Long.parseLong(s);
            } catch (NumberFormatException e) {
                n = 0;
            }
        }
        return positiveLong(n, name);
    }

    /** @return the member when it is an object, else null. */
    static JsonObject object(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** @return a primitive member's text, or null when missing, JSON null or not a primitive. */
    static String string(JsonObject obj, String key) {
        JsonElement e = obj == null ? null : obj.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /** @return a primitive's text, or null when missing, JSON null, not a primitive or empty. */
    static String nonEmptyString(JsonElement e) {
        String s = e != null && e.isJsonPrimitive() ? e.getAsString() : null;
        return isEmpty(s) ? null : s;
    }

    /** @return a JSON number or numeric string as an Integer, or null. */
    static Integer intOrNull(JsonElement e) {
        Long n = longOrNull(e);
        // A value outside int range does not survive the round trip and gives null: 3000000000
        // becomes null, not a wrapped negative.
        return n != null && n == n.intValue() ? n.intValue() : null;
    }

    /** @return a JSON number or numeric string as a Long, or null. */
    static Long longOrNull(JsonElement e) {
        BigDecimal n = number(e);
        try {
            // longValueExact rejects fractions and out-of-range values: "2.0" gives 2, while "1.5"
            // gives null.
            return n == null ? null : n.longValueExact();
        } catch (ArithmeticException ex) {
            return null;
        }
    }

    private static BigDecimal number(JsonElement e) {
        // Booleans are refused here, so true never counts as a number.
        if (e == null || !e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        try {
            // Numeric strings are trimmed, so " 12 " reads as 12.
            return new BigDecimal(e.getAsString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static int intOr(JsonObject obj, String key, int fallback) {
        Integer n = intOrNull(obj == null ? null : obj.get(key));
        // The fallback also covers a value that is present but non-numeric or outside int range.
        return n == null ? fallback : n;
    }

    /** @return the envelope's {@code status_code}, or null. */
    static Integer statusCodeOf(JsonObject obj) {
        return intOrNull(obj == null ? null : obj.get("status_code"));
    }

    /** @return whether the member is the JSON boolean true. */
    static boolean isTrue(JsonObject obj, String key) {
        return isBoolean(obj, key, true);
    }

    /** @return whether the member is the JSON boolean false; a missing key is not false. */
    static boolean isFalse(JsonObject obj, String key) {
        return isBoolean(obj, key, false);
    }

    private static boolean isBoolean(JsonObject obj, String key, boolean expected) {
        JsonElement e = obj == null ? null : obj.get(key);
        // Only a real JSON boolean counts. The string "true" does not.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()
                && e.getAsBoolean() == expected;
    }

    /** One URL component in UTF-8, as JavaScript's encodeURIComponent writes it. */
    static String encodeUriComponent(String value) {
        // URLEncoder writes a space as "+" and escapes "!'()~", and this undoes exactly that: "a
        // b!" gives "a+b%21", then "a%20b!". A literal "+" in the input is already "%2B", so it is
        // not turned into a space.
        return formEncode(value).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

    /** application/x-www-form-urlencoded in UTF-8 (space as {@code +}); null as "". */
    static String formEncode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /** URL-safe Base64 without padding (32 bytes give 43 characters). */
    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Compares two strings in time that does not depend on where they differ. */
    static boolean constantTimeEquals(String a, String b) {
        // Null on either side, even both, is unequal.
        if (a == null || b == null) {
            return false;
        }
        // Strings are compared as UTF-8 bytes. Strings of different lengths are unequal.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }
}
