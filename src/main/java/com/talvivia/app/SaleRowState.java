/*
 * Classifies a sale JSON record for the sales list. It derives the refunded amount, detects
 * cancellation and full or partial refund, and combines these into one struck-out flag. All
 * methods are static and stateless: isFullyRefunded and isPartiallyRefunded both build on
 * refundedOf, and isStruck ORs cancellation with full refund.
 */
package com.talvivia.app;

import org.json.JSONObject;

/**
 * How a sale row is shown in the sales list.
 *
 * A row is struck out when it is either:
 *   • cancelled  — cancelled_at is set;
 *   • fully refunded — refunded-to-date reaches the total.
 *
 * A partially refunded sale is not struck out.
 */
public final class SaleRowState {

  /** Tolerance for float totals: a sale refunded to within this amount of
   *  its total counts as fully refunded. */
  private static final double EPS = 0.005;

  private SaleRowState() {
  }

  /** Refunded-to-date for a sale: refund_amount first, falling back to the
   *  `refunded` field. Never negative. */
  public static double refundedOf(JSONObject sale) {
    if (sale == null) return 0.0;
    double amt = sale.optDouble("refund_amount", 0.0);
    // A zero or negative refund_amount, including an absent key, falls back to refunded; e.g.
    // refund_amount 0 and refunded 40 yield 40.
    if (amt <= 0.0) amt = sale.optDouble("refunded", 0.0);
    return Math.max(0.0, amt);
  }

  /** Cancelled slip — {@code cancelled_at} set, non-empty and not "null". */
  public static boolean isCancelled(JSONObject sale) {
    if (sale == null) return false;
    String c = sale.optString("cancelled_at", "");
    return !c.isEmpty() && !"null".equals(c);
  }

  /** Fully-refunded sale — refunded-to-date reached the total. */
  public static boolean isFullyRefunded(JSONObject sale) {
    if (sale == null) return false;
    double ref = refundedOf(sale);
    if (ref <= 0.0) return false;
    // EPS absorbs float rounding: refunded 99.996 against total 100 gives 100.001 >= 100, so it
    // counts as full. A missing total reads as 0, so any positive refund counts as full.
    return ref + EPS >= sale.optDouble("total", 0.0);
  }

  /** A refund happened but the sale is not fully refunded. */
  public static boolean isPartiallyRefunded(JSONObject sale) {
    return refundedOf(sale) > 0.0 && !isFullyRefunded(sale);
  }

  /** True if the row should render struck-out: cancelled or fully refunded. */
  public static boolean isStruck(JSONObject sale) {
    return isCancelled(sale) || isFullyRefunded(sale);
  }
}
