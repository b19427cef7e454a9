/*
 * Builds and parses the three JSON messages of the proxy channel. Each message carries t (its
 * type) and v (the version, 1). The builders return the UTF-8 bytes of the JSON text. parse checks
 * size, version, type and the fields of each type, and returns null on any problem instead of
 * throwing, so callers can ignore null.
 */
package com.valvozo.arabamcebimde.phonelink.proxy;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geçiş proxy'sinin uygulama mesajları (sürüm 1, UTF-8 JSON):
 *
 * <ol>
 *   <li>{@code proxy.token}: {@code {t, v:1, tok:"<base64>"}} — 32 baytlık
 *       token; {@link ProxyCredential#fromToken} ile kimliğe dönüşür.</li>
 *   <li>{@code proxy.ready}: {@code {t, v:1, host, port}} — sunucunun
 *       dinlediği adres.</li>
 *   <li>{@code proxy.revoke}: {@code {t, v:1}} — paylaşım geri alındı.</li>
 * </ol>
 * Kurma ve ayrıştırma yan etkisizdir.
 */
public final class ProxyMessages {

    public static final String T_TOKEN = "proxy.token";
    public static final String T_READY = "proxy.ready";
    public static final String T_REVOKE = "proxy.revoke";

    /** Mesaj sürümü. */
    public static final int V = 1;

    /** Token uzunluğu (bayt). */
    private static final int TOKEN_BYTES = 32;

    private ProxyMessages() {
    }

    /** Ayrıştırılmış mesaj. Yalnız türle ilgili alanlar doludur: token
     *  için {@code token} (32 bayt); ready için {@code host}/{@code port}. */
    public static final class Parsed {
        public final String type;
        /**
         * token is set only for proxy.token; host and port are set only for proxy.ready, and port
         * is 0 otherwise.
         */
        public final byte[] token;
        public final String host;
        public final int port;

        Parsed(String type, byte[] token, String host, int port) {
            this.type = type;
            this.token = token;
            this.host = host;
            this.port = port;
        }
    }

    // ---- kurma -------------------------------------------------------

    /**
     * {@code proxy.token} gövdesi: 32 baytlık token base64 olarak taşınır.
     *
     * @param token32 32 baytlık token.
     */
    public static byte[] token(byte[] token32) {
        // Same 32-byte rule as ProxyCredential.fromToken, so a token this method accepts will also
        // pass parse's length check.
        if (token32 == null || token32.length != TOKEN_BYTES) {
            throw new IllegalArgumentException("token 32 bayt");
        }
        try {
            JSONObject o = new JSONObject();
            o.put("t", T_TOKEN);
            o.put("v", V);
            // Standard base64 with padding: 32 bytes become 44 characters.
            o.put("tok", Base64.getEncoder().encodeToString(token32));
            return o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // The keys are constants, so JSONException is not expected; if it occurs it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** {@code proxy.ready} gövdesi: sunucunun {@code host:port} adresi. */
    public static byte[] ready(String host, int port) {
        // host and port are not checked here; parse rejects an empty host or a port outside
        // 1..65535.
        try {
            JSONObject o = new JSONObject();
            o.put("t", T_READY);
            o.put("v", V);
            o.put("host", host);
            o.put("port", port);
            return o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code proxy.revoke} gövdesi: paylaşım geri alındı. */
    public static byte[] revoke() {
        try {
            JSONObject o = new JSONObject();
            o.put("t", T_REVOKE);
            o.put("v", V);
            return o.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- ayrıştırma (yan etkisiz) ------------------------------------

    /**
     * Bilinen tür ve geçerli alanlar varsa ayrıştırır; boş, 4096 baytı
     * aşan, bozuk ya da bilinmeyen girdide null döner.
     */
    public static Parsed parse(byte[] payload) {
        // The size limit is applied before any decoding.
        if (payload == null || payload.length == 0 || payload.length > 4096) {
            return null;
        }
        try {
            // Malformed UTF-8 is replaced, not rejected; text that is not a JSON object throws
            // JSONException and yields null.
            JSONObject o = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // A missing v reads as -1, which differs from 1, so the message is rejected.
            if (o.optInt("v", -1) != V) {
                return null;
            }
            switch (o.optString("t", "")) {
                case T_TOKEN: {
                    // Invalid base64 throws IllegalArgumentException, caught below. A missing tok
                    // decodes "" to an empty array, whose length 0 is rejected.
                    byte[] tok = Base64.getDecoder().decode(o.optString("tok", ""));
                    if (tok.length != TOKEN_BYTES) {
                        return null;
                    }
                    return new Parsed(T_TOKEN, tok, null, 0);
                }
                case T_READY: {
                    String host = o.optString("host", "");
                    // A missing port reads as -1; for example 0 or 70000 also fails the range
                    // check.
                    int port = o.optInt("port", -1);
                    if (host.isEmpty() || port < 1 || port > 65535) {
                        return null;
                    }
                    return new Parsed(T_READY, null, host, port);
                }
                case T_REVOKE:
                    // proxy.revoke carries no fields beyond t and v.
                    return new Parsed(T_REVOKE, null, null, 0);
                default:
                    return null;
            }
        } catch (JSONException | RuntimeException e) {
            // Catching RuntimeException also covers base64 decoding errors.
            return null;
        }
    }
}
