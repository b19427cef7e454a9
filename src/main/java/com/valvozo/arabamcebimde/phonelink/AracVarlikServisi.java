/*
 * When a companion device recorded for a vehicle comes into range, starts an automatic connection
 * to that vehicle tagged cdm; disappearance is ignored.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.companion.CompanionDeviceService;

/**
 * İlişkilendirilmiş araç cihazı menzile girince kayıtlı araca otomatik bağlantıyı başlatır.
 */
public final class AracVarlikServisi extends CompanionDeviceService {

    @Override public void onDeviceAppeared(String adres) {
        String fp = AracVarligi.aracOf(this, adres);
        if (fp != null) PhoneLinkClient.get(this).otomatikBaglan(fp, "cdm");
    }

    @Override public void onDeviceDisappeared(String adres) { }
}
