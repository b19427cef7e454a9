/*
 * Why a phone-hub link failed or was closed. Each code says whether trying the same link again
 * can help: network faults can pass, while trust, pairing and protocol faults repeat on every
 * attempt until a person acts (a new QR, another car), so the reconnect logic stops on them.
 */
package com.belranor.phonehub.protocol;

/** Bağlantı hata/kapanış kodları. */
public enum LinkErrorCode {
    /** Akış kapandı (karşı taraf ya da ağ). */
    SOCKET_CLOSED(true),
    CLIENT_CONNECT_TIMEOUT(true),
    CLIENT_CONNECT_FAILED(true),
    /** Okuma/yazma hatası. */
    IO_ERROR(true),
    /** El sıkışma ya da kullanıcı onayı süresinde karşıdan ses yok. */
    HANDSHAKE_TIMEOUT(true),
    /** Kurulu oturumda karşıdan uzun süre çerçeve gelmedi. */
    HEARTBEAT_TIMEOUT(true),
    PAIRING_REJECTED(false),
    RECONNECT_EXHAUSTED(false),
    /** Bozuk, beklenmeyen ya da sınır dışı çerçeve. */
    PROTOCOL_ERROR(false),
    VERSION_UNSUPPORTED(false),
    /** Karşının kimlik imzası doğrulanmadı. */
    IDENTITY_PROOF_INVALID(false),
    /** Araç, beklenen parmak izine sahip değil. */
    FINGERPRINT_MISMATCH(false),
    INVITATION_EXPIRED(false),
    INVITATION_USED(false),
    INVITATION_UNKNOWN(false),
    /** Davet bağlama kanıtı tutmadı. */
    INVITATION_PROOF_INVALID(false);

    private final boolean reconnectable;

    LinkErrorCode(boolean reconnectable) {
        this.reconnectable = reconnectable;
    }

    /** Aynı bağlantıyı yeniden denemek işe yarayabilir mi (ağ hataları evet). */
    public boolean isReconnectable() {
        return reconnectable;
    }
}
