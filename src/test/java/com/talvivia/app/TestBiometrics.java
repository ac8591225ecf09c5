/*
 * Test doubles for the Android key store and biometric prompt. keyStore() installs a JCA provider
 * named "AndroidKeyStore" that offers a KeyStore and an AES KeyGenerator; both share the static
 * KEYS map, so a key the generator makes under an alias can be read back through the store. Prompt
 * shadows BiometricPrompt: authenticate only records the crypto object, executor and callback, and
 * a later accept() delivers success with that same crypto object. keyStore() must run before the
 * app asks for the provider, and accept() only after authenticate.
 */
package com.talvivia.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The phone's key store and biometric prompt, as the tests plug them in (Robolectric has neither):
 * a software "AndroidKeyStore" that keeps AES keys by alias, and a prompt that hands back the
 * cipher it was shown once the user's finger is accepted. The store does not enforce the
 * user-authentication flag of the real one.
 */
final class TestBiometrics {
    private TestBiometrics() {}

    /**
     * Provider name the app passes to getInstance, and the name removed on close.
     */
    private static final String NAME = "AndroidKeyStore";
    /**
     * Cleared when the store opens and when it closes, so keys never carry from one test to the
     * next.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /** Puts the key store in place until the returned handle is closed. */
    static AutoCloseable keyStore() {
        KEYS.clear();
        // An anonymous subclass with an initializer block, because putService is protected.
        Provider p = new Provider(NAME, "1.0", "software key store for tests") {
            {
                putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                    // Each service hands out an instance directly instead of having the framework
                    // load the class by name.
                    @Override public Object newInstance(Object param) { return new Store(); }
                });
                putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                    @Override public Object newInstance(Object param) { return new Generator(); }
                });
            }
        };
        // If a provider with this name is already installed, addProvider returns -1 and the
        // earlier one stays in use.
        Security.addProvider(p);
        return () -> { Security.removeProvider(NAME); KEYS.clear(); };
    }

    static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * No certificate chain is kept, and an existing alias is overwritten.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * A no-op, so the usual load(null) before first use succeeds.
         */
        @Override public void engineLoad(InputStream in, char[] pw) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException(); }
    }

    /** Makes a 256-bit AES key and keeps it under the spec's alias. */
    static final class Generator extends KeyGeneratorSpi {
        private String alias;
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        /**
         * Only the alias is read from the spec; key size, purposes and authentication settings are
         * ignored, and any other spec type throws ClassCastException.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        /**
         * Called before init, alias is null and the map's put throws NullPointerException.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] k = new byte[32];
            new SecureRandom().nextBytes(k);
            SecretKey key = new SecretKeySpec(k, "AES");
            // Generating again under an alias replaces the key held there.
            KEYS.put(alias, key);
            return key;
        }
    }

    /** The system biometric prompt: it waits for {@link #accept()}. */
    @Implements(BiometricPrompt.class)
    public static class Prompt {
        /**
         * Static, so one pending authentication is shared by every prompt, and a second
         * authenticate replaces the first.
         */
        private static BiometricPrompt.CryptoObject crypto;
        private static Executor executor;
        private static BiometricPrompt.AuthenticationCallback callback;

        /**
         * The cancellation signal is ignored.
         */
        @Implementation
        protected void authenticate(BiometricPrompt.CryptoObject c, CancellationSignal cancel, Executor e,
                                    BiometricPrompt.AuthenticationCallback cb) {
            crypto = c; executor = e; callback = cb;
        }

        static boolean showing() { return callback != null; }

        /** The user's finger is accepted: the prompt answers with the cipher it was shown. */
        static void accept() {
            // AuthenticationResult has no public constructor, so it is built by reflection with
            // the recorded crypto object and the biometric result type.
            BiometricPrompt.AuthenticationResult r = ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                    ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
                    ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            BiometricPrompt.AuthenticationCallback cb = callback;
            // Cleared before dispatch, so showing() turns false and the callback can start a new
            // prompt.
            callback = null;
            // Success goes through the executor the app supplied, so it runs wherever that
            // executor runs it.
            executor.execute(() -> cb.onAuthenticationSucceeded(r));
        }
    }
}
