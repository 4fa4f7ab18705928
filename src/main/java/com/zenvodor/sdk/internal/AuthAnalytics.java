/*
 * Classifies a successful login as a "register" or "login" analytics event by reading the payload
 * segment of a dot-separated token. eventName splits the token, base64url-decodes its second
 * segment after padding it, and passes the UTF-8 text to eventNameFromPayload. That method matches
 * with regular expressions instead of parsing JSON. A missing token, a bad segment or a payload
 * without a "uid" key yields null, and SdkAuthCoordinator then tracks no event.
 */
package com.zenvodor.sdk.internal;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AuthAnalytics {
    private static final Pattern HAS_UID = Pattern.compile("\"uid\"\\s*:");
    private static final Pattern NEW_REG = Pattern.compile("\"newReg\"\\s*:\\s*(-?\\d+)");

    private AuthAnalytics() {
    }

    static String eventName(String token) {
        return eventNameFromPayload(payloadJson(token));
    }

    static String eventNameFromPayload(String payload) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        if (!HAS_UID.matcher(payload).find()) {
            return null;
        }
        Matcher matcher = NEW_REG.matcher(payload);
        // Only a newReg value of exactly "1" means register. For example, {"uid":7,"newReg":1}
        // gives "register", while "newReg":0, "newReg":-1 or no newReg at all gives "login".
        if (matcher.find() && "1".equals(matcher.group(1))) {
            return "register";
        }
        return "login";
    }

    private static String payloadJson(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        String[] parts = token.split("\\.");
        // A token with no dot, or with an empty second segment such as "a..c", has no payload to
        // decode.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(padBase64(parts[1]), Base64.URL_SAFE | Base64.NO_WRAP);
            if (payload == null || payload.length == 0) {
                return null;
            }
            return new String(payload, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static String padBase64(String value) {
        // Restores padding that the URL-safe form drops. A 10-character segment leaves remainder 2
        // and gets "==", an 11-character one leaves 3 and gets "=", and remainders 0 and 1 pass
        // through unchanged.
        int remainder = value.length() % 4;
        if (remainder == 2) {
            return value + "==";
        }
        if (remainder == 3) {
            return value + "=";
        }
        return value;
    }
}
