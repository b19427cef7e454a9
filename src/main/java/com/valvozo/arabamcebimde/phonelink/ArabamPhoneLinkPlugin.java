/*
 * Exposes Phone Link to the web page as a Capacitor plugin. Every plugin method first goes through
 * guarded. guarded rejects when the WebView lacks WEB_MESSAGE_LISTENER or the legacy bridge is in
 * use, then checks the calling page's origin on the main thread before running the action.
 * Auto-connect setup asks for BLUETOOTH_CONNECT, snapshots the existing CDM associations and shows
 * the association dialog. handleOnResume then finds the newly added address and saves it. File
 * sending goes through a document picker and a single worker thread, QR pairing goes through a
 * scan activity, and status, car-list and file-transfer methods read from PhoneLinkClient or
 * PhoneLinkFiles. Expected failures resolve with ok false and an errorCode, while guard and JSON
 * failures reject.
 */
package com.valvozo.arabamcebimde.phonelink;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.webkit.WebViewFeature;

import com.belranor.phonehub.file.FileTransferEngine;
import com.belranor.phonehub.file.FileTypes;
import com.belranor.phonehub.protocol.PairingInvitation;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * The "btConnect" alias links the BLUETOOTH_CONNECT permission to getPermissionState and
 * requestPermissionForAlias.
 */
@CapacitorPlugin(
        name = "ArabamPhoneLink",
        permissions = {
                @Permission(
                        alias = "btConnect",
                        strings = {Manifest.permission.BLUETOOTH_CONNECT}
                )
        }
)
public class ArabamPhoneLinkPlugin extends Plugin {
    // Request code for the CDM dialog. Completion is detected in handleOnResume by comparing
    // associations, not through this code.
    private static final int CDM_ISTEK = 4712;
    private static final String ALIAS_BT = "btConnect";
    // The setup call waiting for the CDM dialog to finish. Only one is kept, so a second setup
    // before resume overwrites the first.
    private PluginCall bekleyenKurulum;
    private String kurulumHedefi;
    private Set<String> oncekiIliskiler;
    // A single thread runs file additions one at a time, off the main thread.
    private final ExecutorService dosyaIsci = Executors.newSingleThreadExecutor();

    private PhoneLinkClient client() {
        return PhoneLinkClient.get(getContext());
    }

    /**
     * Runs the action on the main thread only if the modern bridge
     * ({@code WEB_MESSAGE_LISTENER}, no legacy bridge) is in use and the
     * calling page is allowed by {@link PhoneLinkPolicy}; otherwise rejects.
     */
    private void guarded(PluginCall call, Runnable action) {
        // This check runs on the calling thread, before any main-thread work. A failure rejects
        // with LEGACY_BRIDGE instead of resolving.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || getBridge().getConfig().isUsingLegacyBridge()) {
            call.reject("Phone Link bu WebView sürümünde güvenli çalışamaz",
                    "LEGACY_BRIDGE");
            return;
        }
        // WebView.getUrl must be read on the main thread. The action also runs there, so plugin
        // methods run their work on the main thread.
        getBridge().executeOnMainThread(() -> {
            String page = getBridge().getWebView().getUrl();
            if (!PhoneLinkPolicy.isAllowedCallerOrigin(
                    page, getBridge().getLocalUrl())) {
                call.reject("Phone Link yalnız Arabam Cebimde ana sayfasından "
                        + "kullanılabilir", "ORIGIN_NOT_ALLOWED");
                return;
            }
            action.run();
        });
    }

    @Override
    public void load() {
        // Starts the association observer as soon as the plugin loads, not only after a setup.
        AracVarligi.gozlemle(getContext());
    }

    @PluginMethod
    public void setupAutoConnect(PluginCall call) {
        guarded(call, () -> {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Below that, setup
            // starts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && getPermissionState(ALIAS_BT) != PermissionState.GRANTED) {
                // Capacitor calls onBtConnectPermission with this same call once the user answers.
                requestPermissionForAlias(ALIAS_BT, call, "onBtConnectPermission");
                return;
            }
            kurulumuBaslat(call);
        });
    }

    @PermissionCallback
    private void onBtConnectPermission(PluginCall call) {
        // A denial resolves with ok false and BT_PERMISSION_DENIED instead of rejecting.
        if (getPermissionState(ALIAS_BT) != PermissionState.GRANTED) {
            JSObject result = new JSObject();
            result.put("ok", false);
            result.put("errorCode", "BT_PERMISSION_DENIED");
            call.resolve(result);
            return;
        }
        kurulumuBaslat(call);
    }

    /** Remembers the current associations, then starts the CDM association
     *  dialog for the auto-connect target car. */
    private void kurulumuBaslat(PluginCall call) {
        // Null means there is no car to set up, which resolves as NO_TRUSTED_CAR.
        String hedef = client().otomatikKurulumHedefi();
        if (hedef == null) {
            JSObject result = new JSObject();
            result.put("ok", false);
            result.put("errorCode", "NO_TRUSTED_CAR");
            call.resolve(result);
            return;
        }
        kurulumHedefi = hedef;
        // Copies the addresses associated before the dialog, so kurulumuTamamla can spot the one
        // the dialog adds.
        oncekiIliskiler = new HashSet<>(
                AracVarligi.iliskiliAdresler(getContext()));
        AracVarligi.iliskilendir(getActivity(), new AracVarligi.Sonuc() {
            @Override
            public void diyalog(IntentSender sender) {
                try {
                    // Stored before the dialog is launched so that the next resume can finish it.
                    // It is cleared again if launching fails.
                    bekleyenKurulum = call;
                    getActivity().startIntentSenderForResult(
                            sender, CDM_ISTEK, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    bekleyenKurulum = null;
                    ArabamPhoneLinkPlugin.this.hata(call, "CDM_FAILED");
                }
            }

            @Override
            public void hata(String kod) {
                ArabamPhoneLinkPlugin.this.hata(call, kod);
            }
        });
    }

    private void hata(PluginCall call, String kod) {
        JSObject result = new JSObject();
        result.put("ok", false);
        result.put("errorCode", kod);
        call.resolve(result);
    }

    /** Finishes a pending setup after the CDM dialog: the new association is
     *  the first address not present before the dialog was shown. */
    private void kurulumuTamamla() {
        PluginCall call = bekleyenKurulum;
        if (call == null) {
            return;
        }
        // Cleared first so that a later resume cannot resolve the same call twice.
        bekleyenKurulum = null;
        List<String> simdi = AracVarligi.iliskiliAdresler(getContext());
        String yeni = null;
        // Takes the first address in list order that is missing from the snapshot, and a null
        // snapshot counts every address as new. For example, before {A} and after [A, B] gives B.
        for (String adres : simdi) {
            if (oncekiIliskiler == null || !oncekiIliskiler.contains(adres)) {
                yeni = adres;
                break;
            }
        }
        // No new address means the dialog ended without adding one, which is reported as
        // CANCELLED.
        if (yeni == null) {
            hata(call, "CANCELLED"); // kullanıcı diyalogdan çıktı
            return;
        }
        // Saves the new address with the car chosen at setup, then restarts observation so the
        // saved address is included.
        AracVarligi.kaydet(getContext(), yeni, kurulumHedefi);
        AracVarligi.gozlemle(getContext());
        JSObject result = new JSObject();
        result.put("ok", true);
        call.resolve(result);
    }

    @PluginMethod
    public void getAutoConnectStatus(PluginCall call) {
        guarded(call, () -> {
            JSObject result = new JSObject();
            result.put("supported", AracVarligi.destekleniyor(getContext()));
            result.put("registeredCars", AracVarligi.kayitSayisi(getContext()));
            // Below API 31 there is no runtime permission, so the field is always true there.
            result.put("btPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                    || getPermissionState(ALIAS_BT) == PermissionState.GRANTED);
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Runs on every resume. kurulumuTamamla does nothing unless a setup is pending.
        client().onAppForeground();
        kurulumuTamamla();
    }

    @Override
    protected void handleOnDestroy() {
        // The file worker's thread ends once its queued additions are done.
        dosyaIsci.shutdown();
        super.handleOnDestroy();
    }

    // --- Dosya aktarımı ----------------------------------------

    @PluginMethod
    public void sendFile(PluginCall call) {
        guarded(call, () -> {
            // Allows picking several openable files of the allowed MIME types and asks for
            // persistable read access to each.
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES,
                            FileTypes.ALLOWED.toArray(new String[0]))
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Capacitor saves the call and passes it to onFilePicked with the picker result.
            startActivityForResult(call, picker, "onFilePicked");
        });
    }

    @ActivityCallback
    private void onFilePicked(PluginCall call, ActivityResult result) {
        // The call is null when Capacitor could not keep the saved call, and then there is no one
        // to answer.
        if (call == null) {
            return;
        }
        Intent data = result.getData();
        List<Uri> uris = new ArrayList<>();
        // Multiple selections arrive as ClipData and a single selection arrives in getData.
        // Nothing selected resolves as CANCELLED.
        if (data != null && data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            hata(call, "CANCELLED");
            return;
        }
        // PhoneLinkFiles.add runs on the worker thread, and the call is resolved from there. A
        // null reason means success, anything else becomes the errorCode.
        dosyaIsci.execute(() -> {
            String reason = PhoneLinkFiles.add(getContext(), uris);
            if (reason != null) {
                hata(call, reason);
                return;
            }
            JSObject ok = new JSObject();
            ok.put("ok", true);
            call.resolve(ok);
        });
    }

    @PluginMethod
    public void getFileTransfer(PluginCall call) {
        guarded(call, () -> {
            FileTransferEngine.Status s = PhoneLinkFiles.status(getContext());
            JSObject result = new JSObject();
            // A null status or the IDLE phase gives active false and leaves out every detail
            // field.
            result.put("active", s != null
                    && s.phase != FileTransferEngine.Phase.IDLE);
            if (s != null && s.phase != FileTransferEngine.Phase.IDLE) {
                result.put("id", s.id);
                result.put("direction", s.direction.name());
                result.put("phase", s.phase.name());
                result.put("name", s.name);
                result.put("size", s.size);
                result.put("mime", s.mime);
                result.put("bytes", s.bytes);
                result.put("reason", s.reason);
                result.put("index", s.index);
                result.put("count", s.count);
                result.put("totalBytes", s.totalBytes);
                result.put("resumedFrom", s.resumedFrom);
            }
            // The queued value is returned whether or not a transfer is active.
            result.put("queued", PhoneLinkFiles.queued(getContext()));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void acceptFile(PluginCall call) {
        guarded(call, () -> {
            String id = call.getString("id");
            // The id must be exactly 16 lowercase hex characters. For example, "0123456789abcdef"
            // passes, while uppercase or 15 characters gives BAD_ID.
            if (id == null || !id.matches("[0-9a-f]{16}")) {
                hata(call, "BAD_ID");
                return;
            }
            String reason = PhoneLinkFiles.accept(getContext(), id);
            if (reason != null) {
                hata(call, reason);
                return;
            }
            JSObject ok = new JSObject();
            ok.put("ok", true);
            call.resolve(ok);
        });
    }

    @PluginMethod
    public void rejectFile(PluginCall call) {
        guarded(call, () -> {
            String id = call.getString("id");
            JSObject result = new JSObject();
            // Short-circuits, so an invalid or missing id never reaches PhoneLinkFiles.reject and
            // gives ok false.
            result.put("ok", id != null && id.matches("[0-9a-f]{16}")
                    && PhoneLinkFiles.reject(getContext(), id));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void cancelFile(PluginCall call) {
        guarded(call, () -> {
            // Always resolves ok true, whatever state the transfer was in.
            PhoneLinkFiles.cancel(getContext());
            JSObject result = new JSObject();
            result.put("ok", true);
            call.resolve(result);
        });
    }

    // --- Eşleme ve durum ----------------------------------------------

    @PluginMethod
    public void getStatus(PluginCall call) {
        guarded(call, () -> {
            try {
                call.resolve(JSObject.fromJSONObject(client().statusJson()));
            } catch (JSONException e) {
                call.reject("durum okunamadı", "STATUS_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void startPairing(PluginCall call) {
        guarded(call, () -> {
            ScanOptions options = new ScanOptions()
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt("Araç ekranındaki Phone Link QR kodunu okutun")
                    .setBeepEnabled(false)
                    .setOrientationLocked(false);
            // The scan runs through Capacitor's startActivityForResult so that the saved call
            // reaches onScanResult.
            Intent intent = options.createScanIntent(getContext());
            startActivityForResult(call, intent, "onScanResult");
        });
    }

    @ActivityCallback
    private void onScanResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // Rebuilds the scanner result from the raw activity result. The contents are null when the
        // scan was cancelled.
        ScanIntentResult scan = ScanIntentResult.parseActivityResult(
                result.getResultCode(), result.getData());
        String contents = scan.getContents();
        JSObject reply = new JSObject();
        if (contents == null) {
            reply.put("ok", false);
            reply.put("errorCode", "SCAN_CANCELLED");
            call.resolve(reply);
            return;
        }
        PairingInvitation.ParseResult parsed = PairingInvitation.parse(contents);
        if (!parsed.ok()) {
            reply.put("ok", false);
            reply.put("errorCode", "QR_" + parsed.error.name());
            call.resolve(reply);
            return;
        }
        // The car id returned to the page is the invitation's server fingerprint, read before
        // pairing starts.
        String carId = parsed.invitation.serverFingerprint();
        client().startPairing(parsed.invitation);
        reply.put("ok", true);
        reply.put("carId", carId);
        call.resolve(reply);
    }

    @PluginMethod
    public void listTrustedCars(PluginCall call) {
        guarded(call, () -> {
            try {
                JSObject result = new JSObject();
                result.put("cars", client().trustedCarsJson());
                call.resolve(result);
            } catch (JSONException e) {
                call.reject("liste okunamadı", "LIST_UNAVAILABLE");
            }
        });
    }

    @PluginMethod
    public void forgetCar(PluginCall call) {
        // Read before the guard and captured by the lambda.
        String carId = call.getString("carId");
        guarded(call, () -> {
            JSObject result = new JSObject();
            // A null carId gives false without asking the client.
            result.put("forgotten", carId != null
                    && client().forgetCar(carId));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        guarded(call, () -> {
            try {
                // A JSONException while converting the diagnostics rejects with
                // DIAGNOSTICS_UNAVAILABLE.
                call.resolve(JSObject.fromJSONObject(
                        client().diagnosticsJson()));
            } catch (JSONException e) {
                call.reject("tanı okunamadı", "DIAGNOSTICS_UNAVAILABLE");
            }
        });
    }
}
