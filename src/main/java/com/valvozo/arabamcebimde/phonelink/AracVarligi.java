/*
 * Keeps a preferences ledger that maps normalized Bluetooth addresses to vehicle fingerprints and
 * drives CompanionDeviceManager around it. Addresses are trimmed and upper-cased before every read
 * and write, so lookups from broadcasts or the companion service match the stored keys.
 * iliskilendir opens the system chooser, kaydet records an address for a vehicle, and gozlemle asks
 * for presence events for every recorded address. unut removes a vehicle's addresses along with
 * their associations and observation.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.app.Activity;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Aracın Bluetooth adreslerini eşleşme kimliğine bağlayan defter ve
 * CompanionDeviceManager ilişkilendirme/iz yönetimi.
 */
public final class AracVarligi {

    /**
     * Each key is an address and each value a vehicle fingerprint, so one vehicle may own several
     * addresses while an address belongs to at most one.
     */
    private static final String PREFS = "phonelink_arac_varligi";

    private AracVarligi() { }

    /** Cihaz CompanionDeviceManager kurulumunu destekliyor mu. */
    public static boolean destekleniyor(Context ctx) {
        // Checks both the API level and the platform feature; when false, the callers below return
        // empty results or report CDM_UNSUPPORTED.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && ctx.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP);
    }

    /** Adresi kırpıp büyük harfe çevirir. */
    static String normal(String adres) {
        // For example " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF"; Locale.ROOT keeps the
        // result the same under any device locale.
        return adres == null ? null : adres.trim().toUpperCase(Locale.ROOT);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Defterdeki araç kimliğini; kayıt yoksa null döndürür. */
    public static String aracOf(Context ctx, String adres) {
        String a = normal(adres);
        return a == null ? null : prefs(ctx).getString(a, null);
    }

    /** Adresi araca bağlar. */
    static void kaydet(Context ctx, String adres, String fp) {
        String a = normal(adres);
        if (a == null || fp == null) return;
        // Recording an address again overwrites the vehicle it was bound to before.
        prefs(ctx).edit().putString(a, fp).apply();
    }

    /** Aracın tüm adreslerini defterden siler ve ilişkilerini bırakır. */
    static void unut(Context ctx, String fp) {
        if (fp == null) return;
        SharedPreferences p = prefs(ctx);
        SharedPreferences.Editor e = p.edit();
        // Iterates over a copy of the keys, and all removals go through one editor that is applied
        // after the loop.
        for (String a : new ArrayList<>(p.getAll().keySet())) {
            if (fp.equals(p.getString(a, null))) {
                e.remove(a);
                birak(ctx, a);   // iz ve ilişki de bırakılır
            }
        }
        e.apply();
    }

    /** Bu araca bağlı BT adresleri. */
    static List<String> adreslerOf(Context ctx, String fp) {
        List<String> out = new ArrayList<>();
        if (fp == null) return out;
        SharedPreferences p = prefs(ctx);
        // No order is imposed; the list follows the key set of the stored map, and
        // PhoneLinkBluetooth tries the addresses in that order.
        for (String a : p.getAll().keySet()) {
            if (fp.equals(p.getString(a, null))) out.add(a);
        }
        return out;
    }

    /** Defterdeki adres sayısı. */
    static int kayitSayisi(Context ctx) { return prefs(ctx).getAll().size(); }

    /** CompanionDeviceManager'da ilişkilendirilmiş cihazların adresleri. */
    static List<String> iliskiliAdresler(Context ctx) {
        // Returns an immutable empty list when unsupported and a fresh list otherwise; if
        // getAssociations fails, the addresses collected so far are returned.
        if (!destekleniyor(ctx)) return Collections.emptyList();
        CompanionDeviceManager cdm =
                ctx.getSystemService(CompanionDeviceManager.class);
        List<String> out = new ArrayList<>();
        if (cdm == null) return out;
        try {
            // Platform addresses are normalized so they compare equal to the ledger keys.
            for (String a : cdm.getAssociations()) out.add(normal(a));
        } catch (RuntimeException ignored) { }
        return out;
    }

    /** Sistem seçim diyaloğuyla bir Bluetooth cihazı ilişkilendirir; sonuç {@link Sonuc}'a döner. */
    static void iliskilendir(Activity act, final Sonuc sonuc) {
        if (!destekleniyor(act)) {
            sonuc.hata("CDM_UNSUPPORTED");
            return;
        }
        CompanionDeviceManager cdm =
                act.getSystemService(CompanionDeviceManager.class);
        if (cdm == null) {
            sonuc.hata("CDM_UNSUPPORTED");
            return;
        }
        // A filter built with no criteria matches any Bluetooth device.
        AssociationRequest istek = new AssociationRequest.Builder()
                .addDeviceFilter(new BluetoothDeviceFilter.Builder().build())
                // Tüm adaylar listelensin.
                .setSingleDevice(false)
                .build();
        // Both callbacks run on the main looper; the caller receives the chooser IntentSender, and
        // a failure is reported as CDM_FAILED with its reason dropped.
        cdm.associate(istek, new CompanionDeviceManager.Callback() {
            @Override public void onDeviceFound(IntentSender chooser) {
                sonuc.diyalog(chooser);
            }
            @Override public void onFailure(CharSequence reason) {
                sonuc.hata("CDM_FAILED");
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /** Defterdeki adreslerin varlık izlemesini başlatır (Android 13+). */
    static void gozlemle(Context ctx) {
        // Presence observation needs API 33, so nothing is observed on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || !destekleniyor(ctx)) return;
        CompanionDeviceManager cdm =
                ctx.getSystemService(CompanionDeviceManager.class);
        if (cdm == null) return;
        // Covers every ledger entry of every vehicle, and each address is tried on its own, so one
        // failure does not stop the rest.
        for (String a : prefs(ctx).getAll().keySet()) {
            try {
                cdm.startObservingDevicePresence(a);
            } catch (RuntimeException ignored) {
                // izlenemeyen adres atlanır
            }
        }
    }

    /**
     * Stops observation first where the API allows it, then removes the association; any platform
     * error is ignored, so unut always finishes.
     */
    private static void birak(Context ctx, String adres) {
        if (!destekleniyor(ctx)) return;
        CompanionDeviceManager cdm =
                ctx.getSystemService(CompanionDeviceManager.class);
        if (cdm == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                cdm.stopObservingDevicePresence(adres);
            }
            cdm.disassociate(adres);
        } catch (RuntimeException ignored) { }
    }

    /** İlişkilendirme akışının iki yanıtı. */
    interface Sonuc {
        /**
         * Gets the system chooser to launch; hata gets CDM_UNSUPPORTED or CDM_FAILED.
         */
        void diyalog(IntentSender chooser);
        void hata(String kod);
    }
}
