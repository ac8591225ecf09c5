/*
 * Cleans a set of hidden string keys and converts it to and from a JSON array. Both directions go
 * through sanitize, which drops nulls, empty strings and anything in exclude and keeps the
 * first-seen order. fromJson returns an empty set for null, empty or unparseable JSON.
 */
package com.talvivia.app;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

public final class HiddenSets {
    private HiddenSets() {}

    public static Set<String> sanitize(Set<String> hidden, Set<String> exclude) {
        // LinkedHashSet keeps iteration order and collapses duplicates. A null exclude set
        // excludes nothing.
        Set<String> out = new LinkedHashSet<>();
        if (hidden != null) {
            for (String s : hidden) {
                if (s != null && !s.isEmpty() && (exclude == null || !exclude.contains(s))) out.add(s);
            }
        }
        return out;
    }

    public static String toJson(Set<String> hidden, Set<String> exclude) {
        JSONArray arr = new JSONArray();
        for (String s : sanitize(hidden, exclude)) arr.put(s);
        return arr.toString();
    }

    public static Set<String> fromJson(String json, Set<String> exclude) {
        Set<String> out = new LinkedHashSet<>();
        if (json == null || json.isEmpty()) return out;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.optString(i, "");
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Throwable ignored) {}
        return sanitize(out, exclude);
    }
}
