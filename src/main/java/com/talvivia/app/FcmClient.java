/*
 * Registers and removes this device's push token with push_token.php. Firebase Messaging is
 * reached only through reflection, so the code compiles and runs whether or not the SDK is
 * packaged. registerToken asks Firebase for a token asynchronously and, on success, hands it to
 * postToken. postToken posts the token and stores it in Prefs only once the server accepts it. The
 * stored token is shared state: postToken skips a token equal to it, and unregisterToken reads it
 * to delete it on the server and then clears it.
 */
package com.talvivia.app;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Proxy;

import org.json.JSONObject;

/**
 * FCM push token registration without a compile-time Firebase dependency.
 *
 * <ul>
 *   <li>{@link #isAvailable()} — lazy {@code Class.forName} probe. When the SDK
 *       isn't in the binary the push feature is a dead code path, never a crash.</li>
 *   <li>{@link #registerToken} — fetches the current FCM token via reflection and
 *       POSTs it to {@code push_token.php}.</li>
 *   <li>{@link #unregisterToken} — deletes it.</li>
 * </ul>
 */
public final class FcmClient {
    private FcmClient() { }

    /** True when the binary carries the Firebase Messaging SDK (lazy probe). */
    public static boolean isAvailable() {
        try {
            Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Fetch the current FCM token and register it for {@code ctx}'s account.
     * No-op when logged out or the SDK isn't bundled. Safe to call repeatedly —
     * {@link #postToken} de-dupes against the locally-stored token.
     */
    public static void registerToken(final Context ctx) {
        if (ctx == null || !Prefs.isLoggedIn(ctx) || !isAvailable()) return;
        try {
            Class<?> fm = Class.forName("com.google.firebase.messaging.FirebaseMessaging");
            Object instance = fm.getMethod("getInstance").invoke(null);
            Object task = fm.getMethod("getToken").invoke(instance);
            // addOnCompleteListener(OnCompleteListener) via a dynamic proxy so we
            // never reference the GMS Task classes at compile time.
            final Class<?> task2 = Class.forName("com.google.android.gms.tasks.Task");
            Class<?> listenerIface = Class.forName("com.google.android.gms.tasks.OnCompleteListener");
            // The proxy stands in for the listener interface and every call on it returns null.
            // Only onComplete with a single argument does any work, reading isSuccessful and
            // getResult from the finished task through the Task class.
            Object listener = Proxy.newProxyInstance(
                    FcmClient.class.getClassLoader(),
                    new Class<?>[] { listenerIface },
                    (proxy, method, args) -> {
                        if ("onComplete".equals(method.getName()) && args != null && args.length == 1) {
                            try {
                                Object done = args[0];
                                Object ok = task2.getMethod("isSuccessful").invoke(done);
                                if (Boolean.TRUE.equals(ok)) {
                                    Object result = task2.getMethod("getResult").invoke(done);
                                    // String.valueOf turns the result into the token text; a null
                                    // result or a failed task posts nothing.
                                    if (result != null) postToken(ctx, String.valueOf(result));
                                }
                            } catch (Throwable ignored) { /* best-effort */ }
                        }
                        return null;
                    });
            task2.getMethod("addOnCompleteListener", listenerIface).invoke(task, listener);
        } catch (Throwable ignored) {
            // SDK absent at runtime or API shape changed — no push registration.
        }
    }

    /** Remove this device's FCM token server-side. */
    public static void unregisterToken(final Context ctx) {
        if (ctx == null) return;
        final String tok = Prefs.getFcmToken(ctx);
        if (tok == null || tok.isEmpty()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("action", "delete");
            body.put("token", tok);
            ApiClient.post(ctx, "push_token.php", body, new ApiClient.Cb() {
                @Override public void onOk(JSONObject r) { /* best-effort */ }
                @Override public void onErr(String m) { /* best-effort */ }
            });
        } catch (Throwable ignored) { }
        // The local token is cleared right after the request starts, whatever the server answers,
        // so the next registration posts the token again.
        Prefs.saveFcmToken(ctx, "");
    }

    private static void postToken(final Context ctx, final String token) {
        if (token == null || token.isEmpty()) return;
        // A token matching the stored one is skipped, so repeated registration calls send nothing;
        // a new token after a refresh differs and is posted.
        if (token.equals(Prefs.getFcmToken(ctx))) return; // already registered
        try {
            JSONObject body = new JSONObject();
            body.put("token", token);
            // Build.MODEL is sent as the device label, with an empty string in place of null.
            body.put("device", Build.MODEL == null ? "" : Build.MODEL);
            ApiClient.post(ctx, "push_token.php", body, new ApiClient.Cb() {
                @Override public void onOk(JSONObject r) { Prefs.saveFcmToken(ctx, token); }
                @Override public void onErr(String m) { /* not saved, so the next registration retries */ }
            });
        } catch (Throwable ignored) { }
    }
}
