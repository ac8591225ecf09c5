/*
 * Holds the pure rules behind the update prompt: the version headers sent to the API, recognising
 * an update-required reply, accepting a download link, and choosing BLOCK, SOFT or OK. Callers get
 * a decision from decide and use shouldSoftPrompt for the skippable case. Every link is passed
 * through resolveDownloadUrl before it is opened.
 */
package com.talvivia.app;

/**
 * Pure rules for the version-gate prompt.
 *
 * The gate decides what to show when the server's published minimums are
 * newer than the user's installed build:
 *
 *  - BLOCK: current < block threshold → the user must update (hard gate).
 *  - SOFT:  current < soft threshold → a skippable prompt.
 *  - OK:    otherwise → no prompt at all.
 *
 * Thresholds <= 0 are treated as "not configured" so a missing or zero
 * block threshold never hard-blocks anyone.
 */
public final class UpdateGate {

    /** Prompt decisions. */
    public static final int OK = 0;
    public static final int SOFT = 1;
    public static final int BLOCK = 2;

    /** Error code the API sends with a 403 when an update is required. */
    public static final String CODE_UPDATE_REQUIRED = "app_update_required";

    /** Safe fallback when the server omits or sends an unaccepted download URL. */
    public static final String FALLBACK_DOWNLOAD_URL = "https://shoptill.example/download";

    private UpdateGate() {}

    /** User-Agent in the form "App/versionName (versionCode)". */
    public static String userAgent(String versionName, int versionCode) {
        // Joins the name and code as given; e.g. versionName 3.5 and versionCode 351 end the value
        // with /3.5 (351).
        return "ShopTillApp/" + versionName + " (" + versionCode + ")";
    }

    /** Header value for the installed versionCode. */
    public static String headerValue(int versionCode) {
        return String.valueOf(versionCode);
    }

    /** True when the API answered 403 with the update-required code. */
    public static boolean isUpdateRequired(int httpStatus, String code) {
        // Both parts must match: a 403 with another code, or this code with another status, is not
        // treated as update-required.
        return httpStatus == 403 && CODE_UPDATE_REQUIRED.equals(code);
    }

    /**
     * Only https URLs on the app's own host are accepted from the API. Anything
     * else (blank, other host, lookalike, other scheme, etc.) is replaced by
     * {@link #FALLBACK_DOWNLOAD_URL} so the update button cannot send the user
     * to an attacker-controlled page from a poisoned server response.
     */
    public static String resolveDownloadUrl(String raw) {
        // Null becomes blank and surrounding spaces are dropped before the check, so a padded link
        // on the app's own host comes back trimmed.
        String trimmed = raw == null ? "" : raw.trim();
        // The prefix includes the slash after the host, so a longer host name that only starts
        // with the same text gets the fallback; the bare host without a slash is the one exact
        // match allowed.
        if (trimmed.startsWith("https://shoptill.example/") || trimmed.equals("https://shoptill.example")) {
            return trimmed;
        }
        return FALLBACK_DOWNLOAD_URL;
    }

    /**
     * @param current    installed versionCode
     * @param blockBelow hard-block threshold (0 = not configured)
     * @param softBelow  soft-prompt threshold (0 = not configured)
     * @return {@link #BLOCK}, {@link #SOFT} or {@link #OK}
     */
    public static int decide(int current, int blockBelow, int softBelow) {
        // Block is checked first, so a build under both thresholds gets BLOCK; e.g. block 345 and
        // soft 350 give BLOCK for 340, SOFT for 347 and OK for 350.
        if (blockBelow > 0 && current < blockBelow) return BLOCK;
        if (softBelow > 0 && current < softBelow) return SOFT;
        return OK;
    }

    /**
     * True when the soft (skippable) prompt should be shown: a SOFT
     * decision that has not been dismissed for this session.
     * A BLOCK decision never lets a skip dismiss the gate.
     */
    public static boolean shouldSoftPrompt(int decision, boolean sessionDismissed) {
        return decision == SOFT && !sessionDismissed;
    }
}
