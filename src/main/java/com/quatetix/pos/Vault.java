/*
 * Encrypts strings for storage with an AES-256 GCM key kept in the Android Keystore. key() loads
 * that key, or creates it on first use, and both seal and unseal go through it. seal puts the IV
 * the cipher picked in front of the ciphertext, and unseal splits it off again.
 */
package com.quatetix.pos;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Secret-at-rest wrapping via the Android Keystore: AES-256-GCM with a key
 * kept in the keystore.
 *
 * Sealed blob layout: [12-byte IV][ciphertext+tag].
 */
final class Vault {
    private static final String ALIAS = "aurora_pos_vault";
    private static final int IV_BYTES = 12;

    private Vault() {}

    /**
     * Synchronized so that concurrent first calls cannot both try to generate a key under the same
     * alias.
     */
    private static synchronized SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry existing = ks.getEntry(ALIAS, null);
        if (existing instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    /** Whether the keystore key can be loaded or created. */
    static boolean available() {
        // Any failure gives false, and a successful call also creates the key if it is missing.
        try { key(); return true; } catch (Exception e) { return false; }
    }

    static byte[] seal(String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The keystore cipher chooses the IV at init, so it is read back here rather than
        // supplied. unseal assumes it is IV_BYTES long.
        byte[] iv = cipher.getIV();
        byte[] ct = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array();
    }

    static String unseal(byte[] sealed) throws Exception {
        // Rejects input that has no bytes after the IV. Data that is too short or altered still
        // fails at doFinal, when the tag does not check out.
        if (sealed.length <= IV_BYTES) throw new IllegalArgumentException("Nothing sealed");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Example: a 40-byte blob gives an IV from bytes 0–11 and 28 bytes of ciphertext plus tag.
        // With the 128-bit tag, that is 12 bytes of plaintext.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, IV_BYTES));
        byte[] pt = cipher.doFinal(sealed, IV_BYTES, sealed.length - IV_BYTES);
        return new String(pt, StandardCharsets.UTF_8);
    }
}
