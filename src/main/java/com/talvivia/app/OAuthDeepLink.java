/*
 * parse turns a callback URI string into a Result whose three fields are never null. verifyState
 * compares the returned state with the stored one through constantTimeEquals. startUrl builds the
 * link that starts sign-in, with the app state appended as the last query value. decode and
 * constantTimeEquals are package-private helpers.
 */
package com.talvivia.app;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses and verifies the talvivia://oauth?... redirect the app receives after
 * a Google sign-in.
 *
 * Free of Android dependencies so it can be compiled and tested off-device.
 */
public final class OAuthDeepLink {

    public static final String SCHEME = "talvivia";
    public static final String HOST   = "oauth";

    /** talvivia://oauth[?token=...&state=...[&error=...]] */
    public static final class Result {
        public final String token;
        public final String state;
        public final String error;
        public Result(String token, String state, String error) {
            this.token = token == null ? "" : token;
            this.state = state == null ? "" : state;
            this.error = error == null ? "" : error;
        }
        /**
         * State is not part of success, so callers must still call verifyState on their own.
         */
        public boolean isSuccess() { return error.isEmpty() && !token.isEmpty(); }
    }

    private OAuthDeepLink() {}

    /**
     * Parse a raw talvivia://oauth?... URI string. Returns null if it doesn't
     * match the expected scheme/host; missing parameters become empty strings.
     */
    public static Result parse(String uriString) {
        if (uriString == null) return null;
        String s = uriString.trim();
        String expectedPrefix = SCHEME + "://" + HOST;
        // The check is a case-sensitive prefix test on the trimmed string, and anything after the
        // host, such as a path, is allowed.
        if (!s.startsWith(expectedPrefix)) return null;
        int q = s.indexOf('?');
        // No '?' or a trailing '?' gives an empty query; splitting "" yields one empty part, which
        // has no '=' and is skipped.
        String query = (q < 0 || q + 1 >= s.length()) ? "" : s.substring(q + 1);
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            // Parts without '=' are dropped, and for a repeated key the last value wins.
            if (eq < 0) continue;
            String k = decode(part.substring(0, eq));
            // Splitting happens at the first '=', so "state=a=b" gives the value "a=b".
            String v = decode(part.substring(eq + 1));
            params.put(k, v);
        }
        return new Result(params.get("token"), params.get("state"), params.get("error"));
    }

    /**
     * True if the state the server echoed back matches the state generated
     * client-side before opening the browser. Comparison is constant-time.
     */
    public static boolean verifyState(String returnedState, String expectedState) {
        // An empty or missing stored state never matches, even when the returned state is also
        // empty.
        if (expectedState == null || expectedState.isEmpty()) return false;
        if (returnedState == null) return false;
        return constantTimeEquals(returnedState, expectedState);
    }

    /** Build the URL to open in an external browser to start Google sign-in. */
    public static String startUrl(String appState) {
        return "https://shop.example/oauth/google/start?platform=app&app_state=" + appState;
    }

    static String decode(String s) {
        // URLDecoder also turns '+' into a space, so such a token or state is changed before use.
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { return s; }
    }

    static boolean constantTimeEquals(String a, String b) {
        if (a.length() != b.length()) return false;
        int diff = 0;
        // The loop ORs together the XOR of every character pair and never exits early on the first
        // mismatch.
        for (int i = 0; i < a.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }
}
