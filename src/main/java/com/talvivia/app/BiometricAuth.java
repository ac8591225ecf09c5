/*
 * Keeps an API token behind a biometric check. enable() encrypts the token with an AES-GCM
 * Keystore key that only works after the user authenticates, and saves the IV and ciphertext in
 * private shared preferences. unlock() rebuilds a decrypt cipher from that IV, shows it through
 * the system prompt, and hands the plaintext token to Cb. Both paths share getOrCreateKey(), the
 * preference keys and prompt(), which runs every callback on the main thread. Any sign of a broken
 * blob or invalidated key leads to clear(), after which enable() must run again before unlock()
 * can succeed; onEvent() and shouldGate() touch none of this state.
 */
package com.talvivia.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Biometric quick login (Android 9+). A biometric-bound
 * AES-GCM key lives in the Android Keystore (user-auth required +
 * invalidated on new biometric enrolment). The saved API token is stored as
 * "iv:ciphertext" in SharedPreferences and can only be decrypted after a
 * successful biometric auth via BiometricPrompt.CryptoObject. The PIN is
 * never stored.
 */
public final class BiometricAuth {

    public enum State { DISABLED, ENABLED }
    public enum Event { ENABLE, DISABLE, LOGOUT, SESSION_401, PIN_CHANGE, KEY_INVALIDATED }
    /** Biometric login stays enabled only on ENABLE; every other event disables it. */
    public static State onEvent(State s, Event e) {
        if (e == Event.ENABLE) return State.ENABLED;
        return State.DISABLED; // DISABLE/LOGOUT/SESSION_401/PIN_CHANGE/KEY_INVALIDATED all end biometric
    }
    // The gate applies only when all four conditions hold.
    public static boolean shouldGate(boolean faceBasicAuth, boolean faceMachineEnrolled,
                                     boolean biometricEnabled, boolean authorizedForUser) {
        return faceBasicAuth && faceMachineEnrolled && biometricEnabled && authorizedForUser;
    }

    private BiometricAuth() {}

    private static final String PREFS = "talvivia";
    private static final String KEY_ALIAS = "talvivia_bio_key";
    private static final String KEY_ENABLED = "bio_enabled";
    /**
     * Holds "base64(iv):base64(ciphertext)" with NO_WRAP; the Base64 alphabet has no colon, so the
     * first colon always separates the two halves.
     */
    private static final String KEY_BLOB = "bio_blob";
    /**
     * The IV is picked by the provider on encryption and must be saved, because decryption needs
     * the same IV.
     */
    private static final String TRANSFORM = "AES/GCM/NoPadding";

    /**
     * onSuccess gets null from enable() and the decrypted token from unlock(); onInvalidated is
     * called only after clear() has already wiped the stored state.
     */
    public interface Cb {
        void onSuccess(String token);
        void onCancel();
        void onError(String message);
        void onInvalidated();
    }

    /**
     * BiometricManager exists only from API 29, so API 28 checks fingerprint hardware and
     * enrolment instead; any exception counts as unsupported.
     */
    public static boolean isSupported(Context ctx) {
        if (Build.VERSION.SDK_INT < 28) return false;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                BiometricManager bm = (BiometricManager)
                        ctx.getSystemService(Context.BIOMETRIC_SERVICE);
                return bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            FingerprintManager fp = (FingerprintManager)
                    ctx.getSystemService(Context.FINGERPRINT_SERVICE);
            return fp != null && fp.isHardwareDetected() && fp.hasEnrolledFingerprints();
        } catch (Throwable t) {
            return false;
        }
    }

    private static SharedPreferences sp(Context ctx) {
        // Uses the application context so every caller, Activity or not, reaches the same private
        // preferences file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        return sp(ctx).getBoolean(KEY_ENABLED, false);
    }

    public static boolean hasBlob(Context ctx) {
        // The empty default makes a missing entry and an empty string both report false.
        String b = sp(ctx).getString(KEY_BLOB, "");
        return b != null && !b.isEmpty();
    }

    /**
     * The two steps sit in separate try blocks so a failing preference edit still lets the key be
     * deleted, and the reverse; errors are swallowed, and the next enable() builds a fresh key.
     */
    public static void clear(Context ctx) {
        try {
            sp(ctx).edit().remove(KEY_ENABLED).remove(KEY_BLOB).apply();
        } catch (Throwable ignore) {}
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(KEY_ALIAS)) ks.deleteEntry(KEY_ALIAS);
        } catch (Throwable ignore) {}
    }

    /**
     * Reuses the key stored under KEY_ALIAS; an entry that is not a SecretKey is deleted and
     * replaced. In unlock(), a freshly created key cannot decrypt an older blob, so doFinal fails
     * after the prompt and that catch clears the state.
     */
    private static SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            Key existing = ks.getKey(KEY_ALIAS, null);
            if (existing instanceof SecretKey) return (SecretKey) existing;
            // stale / wrong type (e.g. non-secret key) — recreate
            ks.deleteEntry(KEY_ALIAS);
        }
        KeyGenerator kg = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setUserAuthenticationRequired(true);
        // After a new biometric is enrolled, cipher.init throws
        // KeyPermanentlyInvalidatedException, which enable() and unlock() turn into clear() plus
        // onInvalidated.
        b.setInvalidatedByBiometricEnrollment(true);
        kg.init(b.build());
        return kg.generateKey();
    }

    /**
     * Enrol: prompt biometric, then encrypt the (now freshly-authed) token
     * with a cipher that requires user auth and persist as "iv:cipher".
     */
    public static void enable(final Activity activity, final String token, final Cb cb) {
        final Context app = activity.getApplicationContext();
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORM);
            // The cipher is initialised here but cannot encrypt until the prompt authorises it.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        } catch (KeyPermanentlyInvalidatedException inv) {
            BiometricAuth.clear(app);
            cb.onInvalidated();
            return;
        } catch (Throwable t) {
            cb.onError(Lang.t(activity, "bio_error"));
            return;
        }
        prompt(activity, Lang.t(activity, "bio_enable_prompt"),
                new BiometricPrompt.CryptoObject(cipher),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            // Must use the cipher returned in the result, because that is the
                            // instance the authentication unlocked.
                            Cipher c = result.getCryptoObject().getCipher();
                            byte[] ct = c.doFinal(token.getBytes(StandardCharsets.UTF_8));
                            // getIV returns the IV the provider generated at init; NO_WRAP keeps
                            // the stored string free of line breaks.
                            String iv = Base64.encodeToString(c.getIV(), Base64.NO_WRAP);
                            String data = Base64.encodeToString(ct, Base64.NO_WRAP);
                            BiometricAuth.sp(app).edit()
                                    .putString(KEY_BLOB, iv + ":" + data)
                                    .putBoolean(KEY_ENABLED, true)
                                    .apply();
                            // Reports success with null because the caller already holds the token
                            // it passed in.
                            cb.onSuccess(null);
                        } catch (Throwable t) {
                            cb.onError(Lang.t(activity, "bio_error"));
                        }
                    }
                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        // User or system cancels go to onCancel; every other error code gets the
                        // generic localised message.
                        if (isCancel(code)) cb.onCancel(); else cb.onError(Lang.t(activity, "bio_error"));
                    }
                }, cb);
    }

    /**
     * Unlock: prompt biometric with stored-blob cipher; on success decrypt
     * and return the API token.
     */
    public static void unlock(final Activity activity, final Cb cb) {
        final Context app = activity.getApplicationContext();
        final String blob = sp(app).getString(KEY_BLOB, "");
        // Also catches the empty default, so a missing blob clears leftover state before reporting
        // an error.
        if (blob == null || !blob.contains(":")) {
            BiometricAuth.clear(app);
            cb.onError(Lang.t(activity, "bio_error"));
            return;
        }
        final byte[] iv, cipherText;
        try {
            // The limit of 2 keeps everything after the first colon in parts[1].
            String[] parts = blob.split(":", 2);
            iv = Base64.decode(parts[0], Base64.NO_WRAP);
            cipherText = Base64.decode(parts[1], Base64.NO_WRAP);
        } catch (Throwable t) {
            BiometricAuth.clear(app);
            cb.onError(Lang.t(activity, "bio_error"));
            return;
        }
        final Cipher cipher;
        try {
            cipher = Cipher.getInstance(TRANSFORM);
            // Decryption needs the saved IV and a 128-bit tag; a wrong IV or altered ciphertext
            // makes doFinal fail its tag check.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        } catch (KeyPermanentlyInvalidatedException inv) {
            BiometricAuth.clear(app);
            cb.onInvalidated();
            return;
        } catch (Throwable t) {
            // Unlike enable(), any other init failure here also wipes the stored blob and key.
            BiometricAuth.clear(app);
            cb.onError(Lang.t(activity, "bio_error"));
            return;
        }
        prompt(activity, Lang.t(activity, "bio_prompt_sub"),
                new BiometricPrompt.CryptoObject(cipher),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            Cipher c = result.getCryptoObject().getCipher();
                            String token = new String(c.doFinal(cipherText), StandardCharsets.UTF_8);
                            cb.onSuccess(token);
                        } catch (Throwable t) {
                            // Decrypt failure post-success — stale/invalidated key.
                            BiometricAuth.clear(app);
                            cb.onError(Lang.t(activity, "bio_error"));
                        }
                    }
                    @Override
                    public void onAuthenticationError(int code, CharSequence msg) {
                        if (isCancel(code)) cb.onCancel(); else cb.onError(Lang.t(activity, "bio_error"));
                    }
                }, cb);
    }

    private static void prompt(Activity activity, String subtitle,
                               BiometricPrompt.CryptoObject crypto,
                               BiometricPrompt.AuthenticationCallback inner,
                               final Cb cb) {
        // Posts every callback to the main looper, so Cb methods run on the UI thread and callers
        // can show Toasts and start activities.
        final Executor exec = new Executor() {
            private final Handler h = new Handler(Looper.getMainLooper());
            @Override public void execute(Runnable r) { h.post(r); }
        };
        // A one-element array so both the wrapper and the negative-button lambda can change the
        // same flag; success and non-cancel errors never read or set it.
        final boolean[] fired = new boolean[]{false};
        // Wraps the caller's callback so that at most one cancel (a cancel-type
        // error or the negative button) is delivered per prompt.
        BiometricPrompt.AuthenticationCallback once =
                new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                inner.onAuthenticationSucceeded(r);
            }
            @Override
            public void onAuthenticationError(int code, CharSequence msg) {
                // Whichever cancel arrives first, a cancel-type error or the negative button, is
                // delivered, and any later one is dropped.
                if (isCancel(code)) {
                    if (fired[0]) return;
                    fired[0] = true;
                }
                inner.onAuthenticationError(code, msg);
            }
            @Override
            public void onAuthenticationFailed() {
                inner.onAuthenticationFailed();
            }
        };
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(Lang.t(activity, "bio_prompt_title"))
                    .setSubtitle(subtitle)
                    .setNegativeButton(Lang.t(activity, "use_pin"), exec,
                            (d, which) -> {
                                // Shares the one-cancel flag with the wrapper above.
                                if (fired[0]) return;
                                fired[0] = true;
                                // The negative button goes straight to cb.onCancel, not through
                                // inner.
                                cb.onCancel();
                            })
                    .build();
            // The CancellationSignal is not kept, so the prompt ends only through the user or the
            // system.
            prompt.authenticate(crypto, new CancellationSignal(), exec, once);
        } catch (Throwable t) {
            // A failure to build or start the prompt is reported as an error; stored state is left
            // as it was.
            cb.onError(Lang.t(activity, "bio_error"));
        }
    }

    /**
     * Only these three codes count as cancels; lockout, hardware and other errors are reported as
     * errors.
     */
    private static boolean isCancel(int code) {
        return code == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
                || code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED;
    }
}
