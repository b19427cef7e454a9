/*
 * Remembers the cars this phone trusts, one SharedPreferences entry per car fingerprint holding a
 * small JSON record: alias, origin, highest protocol version seen, connection count and first /
 * last trust times. A car enters only through trustPeer, which the client calls after an
 * established session with the expected car, so every record's origin is "PAIRED". Changes are
 * applied asynchronously; reads see them at once because SharedPreferences keeps one in-memory
 * copy per file and process.
 */
package com.belranor.pro.phonehub.link;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Güvenilen araçların kalıcı kaydı. */
public final class PhoneHubTrustStore {

    private static final String ORIGIN_PAIRED = "PAIRED";

    private final SharedPreferences prefs;

    public PhoneHubTrustStore(Context context, String prefsName) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /** Güvenilen araç kaydı. */
    public static final class Record {
        public final String fingerprint;
        public final String alias;
        /** Kaydın nereden geldiği: "PAIRED". */
        public final String origin;
        public final int connectCount;
        /** Görülen en yüksek protokol sürümü. */
        final int protocolVersion;
        final long firstSeenMs;
        final long lastSeenMs;

        Record(String fingerprint, String alias, String origin, int connectCount,
               int protocolVersion, long firstSeenMs, long lastSeenMs) {
            this.fingerprint = fingerprint;
            this.alias = alias;
            this.origin = origin;
            this.connectCount = connectCount;
            this.protocolVersion = protocolVersion;
            this.firstSeenMs = firstSeenMs;
            this.lastSeenMs = lastSeenMs;
        }
    }

    /** Aracı güvenilenlere ekler ya da kaydını günceller; her çağrı bir bağlantı sayar. */
    public synchronized void trustPeer(String fingerprint, String alias, int protocolVersion,
                                       long nowMs) {
        Record old = read(fingerprint);
        // The highest version is kept, so one session that negotiated lower does not drop the
        // car below a caller's minimum.
        Record r = old == null
                ? new Record(fingerprint, alias, ORIGIN_PAIRED, 1, protocolVersion, nowMs, nowMs)
                : new Record(fingerprint, alias, old.origin, old.connectCount + 1,
                        Math.max(old.protocolVersion, protocolVersion), old.firstSeenMs, nowMs);
        try {
            JSONObject o = new JSONObject();
            o.put("alias", alias == null ? JSONObject.NULL : alias);
            o.put("origin", r.origin);
            o.put("connectCount", r.connectCount);
            o.put("protocolVersion", r.protocolVersion);
            o.put("firstSeenMs", r.firstSeenMs);
            o.put("lastSeenMs", r.lastSeenMs);
            prefs.edit().putString(fingerprint, o.toString()).apply();
        } catch (JSONException e) {
            // Only a non-finite number makes put fail, and every value here is an int or long.
            throw new IllegalStateException(e);
        }
    }

    /** Araç güvenilir mi ve en az {@code minProtocolVersion} ile görüldü mü. */
    public synchronized boolean isTrusted(String fingerprint, int minProtocolVersion) {
        Record r = read(fingerprint);
        return r != null && r.protocolVersion >= minProtocolVersion;
    }

    /** Aracın kaydını siler; bir kayıt silindiyse true. */
    public synchronized boolean forget(String fingerprint) {
        if (fingerprint == null || !prefs.contains(fingerprint)) return false;
        prefs.edit().remove(fingerprint).apply();
        return true;
    }

    /** Tüm kayıtlar: ilk güvenilme zamanına, eşitse parmak izine göre sıralı. */
    public synchronized List<Record> list() {
        List<Record> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Record r = read(e.getKey());
            if (r != null) out.add(r);
        }
        out.sort((a, b) -> a.firstSeenMs != b.firstSeenMs
                ? Long.compare(a.firstSeenMs, b.firstSeenMs)
                : a.fingerprint.compareTo(b.fingerprint));
        return out;
    }

    /** Kaydı okur; yoksa ya da okunamıyorsa null. */
    private Record read(String fingerprint) {
        String json = fingerprint == null ? null : prefs.getString(fingerprint, null);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            return new Record(fingerprint, o.isNull("alias") ? null : o.getString("alias"),
                    o.getString("origin"), o.getInt("connectCount"), o.getInt("protocolVersion"),
                    o.getLong("firstSeenMs"), o.getLong("lastSeenMs"));
        } catch (JSONException | ClassCastException e) {
            return null;
        }
    }
}
