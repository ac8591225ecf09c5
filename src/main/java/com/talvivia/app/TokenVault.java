/*
 * Encrypts and decrypts token strings with an AES-GCM key that getOrCreateKey creates inside the
 * Android keystore on first use and then reuses by alias. encrypt returns the IV and the
 * ciphertext as two Base64 parts joined by a colon; decrypt splits that text and reverses the
 * steps. Both return null on any failure instead of throwing. looksEncrypted checks only the shape
 * of the text, not whether it decrypts.
 */
package com.talvivia.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts/decrypts session tokens at rest using an Android Keystore-backed
 * AES-GCM key. The raw token never needs to be written to disk in plain
 * form — Prefs stores the encrypted blob, and the key lives in the keystore.
 *
 * Stored format: "<base64 iv>:<base64 ciphertext+tag>" so each token gets a
 * fresh random IV. The IV + ciphertext together are useless without the
 * keystore key.
 */
public final class TokenVault {

    private static final String KEY_ALIAS = "talvivia_token_key";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    /**
     * Tag length that decrypt passes along with the stored IV.
     */
    private static final int GCM_TAG_BITS = 128;

    private TokenVault() {}

    /** Encrypt a plaintext token. Returns null on failure (caller should fall back). */
    public static String encrypt(String plain) {
        if (plain == null) return null;
        try {
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.ENCRYPT_MODE, getOrCreateKey()); // random IV generated
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps each part on one line, and Base64 output never contains a colon, so
            // the first colon always separates the IV from the ciphertext.
            String iv = Base64.encodeToString(c.getIV(), Base64.NO_WRAP);
            String ctB64 = Base64.encodeToString(ct, Base64.NO_WRAP);
            return iv + ":" + ctB64;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Decrypt a previously encrypted token. Returns null on failure. */
    public static String decrypt(String encrypted) {
        if (encrypted == null || !encrypted.contains(":")) return null;
        try {
            // Limit 2 splits only at the first colon.
            String[] parts = encrypted.split(":", 2);
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] ct = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher c = Cipher.getInstance(TRANSFORM);
            c.init(Cipher.DECRYPT_MODE, getOrCreateKey(),
                new GCMParameterSpec(GCM_TAG_BITS, iv));
            // GCM checks the tag here; altered text or a different key throws, and the catch
            // returns null.
            byte[] plain = c.doFinal(ct);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** True if the stored value looks encrypted (has the IV:CT format). */
    public static boolean looksEncrypted(String v) {
        // Requires a colon that is neither the first nor the last character; e.g. "a:b" passes and
        // ":b" does not. Nothing is decrypted.
        return v != null && v.contains(":") && v.indexOf(':') > 0 && v.indexOf(':') < v.length() - 1;
    }

    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded, with a null parameter, before its aliases can be
        // read.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            Key k = ks.getKey(KEY_ALIAS, null);
            // An entry of another type under the alias is deleted so that a new AES key can take
            // its place.
            if (k instanceof SecretKey) return (SecretKey) k;
            // Wrong type — regenerate
            ks.deleteEntry(KEY_ALIAS);
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key allows only GCM without padding, matching TRANSFORM, and serves both encryption
        // and decryption.
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return kg.generateKey();
    }
}
