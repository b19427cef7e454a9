package com.belranor.phonehub.protocol;

/**
 * Telefon bağlantı kimliğiyle imza atan soyutlama.
 */
public interface LinkIdentitySigner {

    /** X.509 {@code SubjectPublicKeyInfo} kodlu kamusal kimlik anahtarı. */
    byte[] identityPublicKeySpki();

    /** Kimlik anahtarı donanımda mı yoksa yazılımda mı. */
    boolean isHardwareBacked();

    /**
     * Veriyi kimlik anahtarının özel parçasıyla imzalar.
     */
    byte[] sign(byte[] data);
}
