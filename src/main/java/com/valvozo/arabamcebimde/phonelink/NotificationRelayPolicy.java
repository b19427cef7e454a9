/*
 * Decides which notifications are forwarded and turns one into a bounded JSON post. isRelayable
 * filters notifications, singleLine flattens and trims each text field, and safeKey restricts the
 * key to a small character set. buildPost assembles the object, halving the body limit until the
 * serialized text fits MAX_PAYLOAD_CHARS.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.app.Notification;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Hangi bildirimlerin iletileceği ve iletilecek yükün nasıl kurulacağı. */
final class NotificationRelayPolicy {
    private NotificationRelayPolicy() { }

    /**
     * Apps whose notifications pass even without the message category or a messaging style.
     */
    private static final Set<String> MESSAGING_PACKAGES = new HashSet<>(Arrays.asList(
            "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
            "org.thoughtcrime.securesms", "com.google.android.apps.messaging",
            "com.samsung.android.messaging", "com.android.mms",
            "com.facebook.orca", "com.instagram.android", "com.viber.voip"));

    static final int MAX_APP_CHARS = 60;
    static final int MAX_SENDER_CHARS = 120;
    static final int MAX_TEXT_CHARS = 1_000;
    static final int MAX_KEY_CHARS = 160;
    /**
     * Cap on the whole serialized JSON, not just the text field.
     */
    static final int MAX_PAYLOAD_CHARS = 2_000;

    static boolean isRelayable(String packageName, String ownPackage, String category,
                               boolean messagingStyle, boolean ongoing, boolean groupSummary) {
        // Own, ongoing and group-summary notifications are never relayed, whatever their category.
        if (packageName == null || packageName.equals(ownPackage) || ongoing || groupSummary) {
            return false;
        }
        return Notification.CATEGORY_MESSAGE.equals(category)
                || messagingStyle
                || MESSAGING_PACKAGES.contains(packageName);
    }

    /** Metni tek satıra indirir; kontrol karakterleri ve boşluk dizileri tek boşluk olur. */
    static String singleLine(CharSequence input, int maxChars) {
        if (input == null) return null;
        StringBuilder out = new StringBuilder(Math.min(input.length(), maxChars + 8));
        boolean pendingSpace = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // C0 controls and the range from DEL through C1 count as separators, just like
            // whitespace.
            boolean control = (c < 0x20) || (c >= 0x7f && c <= 0x9f);
            if (control || Character.isWhitespace(c)) {
                // A separator schedules a space only once text exists, so leading runs vanish and
                // trailing ones are never appended: "\n  hi\t\tthere " gives "hi there".
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.append(c);
        }
        String normalized = out.toString();
        // Input without visible characters yields null, which makes buildPost give up.
        if (normalized.isEmpty()) return null;
        if (normalized.length() <= maxChars) return normalized;
        // Keeps maxChars - 1 characters plus the ellipsis, so the result is exactly maxChars long:
        // maxChars 5 on "abcdefg" gives "abcd…". If the cut would split a surrogate pair, the high
        // surrogate is dropped too, giving maxChars - 1.
        int end = maxChars - 1;
        if (Character.isHighSurrogate(normalized.charAt(end - 1))) end--;
        return normalized.substring(0, end) + '…';
    }

    static String safeKey(String value) {
        if (value == null || value.isEmpty()) return null;
        StringBuilder out = new StringBuilder(Math.min(value.length(), MAX_KEY_CHARS));
        // Stops at MAX_KEY_CHARS output characters, and every other character becomes an
        // underscore, so "a/b c" becomes "a_b_c".
        for (int i = 0; i < value.length() && out.length() < MAX_KEY_CHARS; i++) {
            char c = value.charAt(i);
            boolean safe = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.'
                    || c == '|' || c == ':' || c == '-';
            out.append(safe ? c : '_');
        }
        return out.toString();
    }

    static String buildPost(String id, String key, String packageName, CharSequence appName,
                            CharSequence sender, CharSequence text) {
        String safeApp = singleLine(appName, MAX_APP_CHARS);
        String safeSender = singleLine(sender, MAX_SENDER_CHARS);
        String safeText = singleLine(text, MAX_TEXT_CHARS);
        // A field that is null or blank after flattening drops the whole post.
        if (safeApp == null || safeSender == null || safeText == null) return null;
        int bodyLimit = MAX_TEXT_CHARS;
        // Tries limits of 1000, 500, 250, 125 and 62, and drops the post if even 62 does not fit.
        // Only the text shrinks, because the app name and sender are already capped.
        while (bodyLimit >= 60) {
            try {
                JSONObject o = new JSONObject();
                o.put("v", 1);
                o.put("id", id);
                o.put("type", "NOTIFICATION_POST");
                String safeKey = safeKey(key);
                if (safeKey != null) o.put("key", safeKey);
                // A package name outside the allowed pattern is left out rather than sanitized.
                if (packageName != null && packageName.matches("[A-Za-z0-9_.]{1,128}")) {
                    o.put("packageName", packageName);
                }
                o.put("appName", safeApp);
                o.put("sender", safeSender);
                // Re-truncates the already flattened text, so only its length changes between
                // attempts.
                o.put("text", singleLine(safeText, bodyLimit));
                String json = o.toString();
                if (json.length() <= MAX_PAYLOAD_CHARS) return json;
                bodyLimit /= 2;
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }
}
