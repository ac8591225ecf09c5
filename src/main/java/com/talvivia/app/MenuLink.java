/*
 * Appends an optional, URL-encoded table label to a QR-menu base URL as a query parameter,
 * choosing the separator from whether the base already carries a query.
 */
package com.talvivia.app;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the QR-menu URL, optionally with a table preset.
 *
 * A dependency-free helper (no android.* / org.json / sql.* imports).
 */
public final class MenuLink {

    private MenuLink() {}

    /**
     * The QR-menu URL for {@code baseUrl}, optionally carrying a
     * {@code table} (dine-in) preset as a query-string param.
     *
     * <ul>
     *   <li>A null {@code baseUrl} composes nothing → {@code ""}.</li>
     *   <li>A blank/null {@code table} leaves the URL without a table
     *       param.</li>
     *   <li>Otherwise {@code ?table=N} or {@code &table=N} is appended,
     *       URL-encoded so an arbitrary label can't break the query
     *       string.</li>
     * </ul>
     */
    public static String build(String baseUrl, String table) {
        if (baseUrl == null) return "";
        // The base is trimmed even when no table is given, so surrounding spaces never reach the
        // result.
        String base = baseUrl.trim();

        if (table == null || table.trim().isEmpty()) {
            return base;
        }
        String enc = encode(table.trim());
        // A base already holding "?" gets "&", so a table "A 1" on "...menu?s=1" becomes
        // "...menu?s=1&table=A+1".
        String sep = base.contains("?") ? "&" : "?";
        return base + sep + "table=" + enc;
    }

    private static String encode(String s) {
        // URLEncoder turns spaces into "+" and escapes "&", "=" and "#", so the label stays a
        // single parameter value.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s; // UTF-8 is always available
        }
    }
}
