/*
 * Maps the shop-level sales_system value of a branding JSON object to weight or each, with null
 * meaning absent or unrecognised. extract does the parsing, and isWeight, payloadIsWeight, resolve
 * and isWeightProduct build on it. resolve prefers the shop value over a per-item fallback, which
 * goes through normalize. All members are static.
 */
package com.talvivia.app;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Shared reader for the shop-level {@code "sales_system"} field
 * ({@code "weight"} or {@code "each"}) of a branding payload.
 *
 * Absence of the key is a normal case — {@link #extract} returns null to mean
 * "not reported", so a caller can distinguish "explicitly each" from "field
 * missing".
 */
public final class SalesSystem {

  public static final String WEIGHT = "weight";
  public static final String EACH = "each";

  private SalesSystem() {
  }

  /**
   * Normalized value read off a branding JSONObject root.
   *
   * @return {@link #WEIGHT} or {@link #EACH} when the key was present and
   * recognised, or {@code null} otherwise.
   */
  public static String extract(JSONObject branding) {
    if (branding == null) return null;
    if (!branding.has("sales_system")) return null;
    Object raw = branding.opt("sales_system");
    // A JSON null value counts as not reported, the same as a missing key.
    if (raw == null || raw == JSONObject.NULL) return null;
    // Any value type is stringified, trimmed and lowercased, so " Weight " yields weight, while a
    // number or other text yields null.
    String v = String.valueOf(raw).trim().toLowerCase(Locale.US);
    if (WEIGHT.equals(v)) return WEIGHT;
    if (EACH.equals(v)) return EACH;
    return null;
  }

  /** True iff {@code value} is the weight-based switch. */
  public static boolean isWeight(String value) {
    return WEIGHT.equals(value);
  }

  /**
   * Does this branding payload say the shop is weight-based?
   * Absent/unknown → false.
   */
  public static boolean payloadIsWeight(JSONObject branding) {
    return isWeight(extract(branding));
  }

  /**
   * Returns the shop-level {@code sales_system} read off the payload, or — only
   * when it is absent or unrecognised — the normalized fallback.
   *
   * @param fallback a per-line / per-item value, used only when {@code branding}
   * carries no recognised {@code sales_system}.
   */
  public static String resolve(JSONObject branding, String fallback) {
    String shop = extract(branding);
    // e.g. branding each with fallback weight gives each; missing branding with fallback " Weight"
    // gives weight.
    return shop != null ? shop : normalize(fallback);
  }

  /** Companion of {@link #resolve}: should this item render weight-based? */
  public static boolean isWeightProduct(JSONObject branding, String fallback) {
    return isWeight(resolve(branding, fallback));
  }

  /**
   * Coerce any per-line/per-item value into WEIGHT or EACH.
   * Unknown/null/blank → {@link #EACH}.
   */
  public static String normalize(String value) {
    if (value == null) return EACH;
    // Anything other than weight after trimming and lowercasing becomes each, so unlike extract
    // this never returns null.
    return WEIGHT.equals(value.trim().toLowerCase(Locale.US)) ? WEIGHT : EACH;
  }
}
