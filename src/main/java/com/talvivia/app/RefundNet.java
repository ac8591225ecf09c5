/*
 * Stateless helpers that turn server report JSON into refund-aware sales figures and format them
 * into display lines. salesSummary and reportSales read two different report shapes into immutable
 * value classes. Each class's hasDeduction tells the caller whether a refund line is worth
 * showing. ledgerSubline and deductedLine then build those lines from money strings the caller has
 * already formatted.
 */
package com.talvivia.app;

import org.json.JSONObject;

/*
 * Arithmetic and display helpers for showing refunds deducted from sales
 * figures returned by the server (sum_refunds / sum_due_adjusted /
 * refunds_deducted).
 */
public final class RefundNet {
    private RefundNet() {
    }

    /* Sale amount minus refunds (negative refunds treated as 0), floored at 0
     * and rounded to two decimals. */
    public static double netSale(double saleSum, double refunds) {
        // Example: a sale of 100 with refunds of 30.456 gives 69.544, rounded to 69.54. Refunds of
        // -5 count as 0, and a sale of 20 with refunds of 50 floors at 0 instead of going
        // negative.
        double r = refunds < 0 ? 0 : refunds;
        double n = saleSum - r;
        if (n < 0) n = 0;
        return Math.round(n * 100.0) / 100.0;
    }

    /** Sales totals together with refund and due-adjustment figures. */
    public static final class SalesSummary {
        public final double netTotal;
        public final double netDue;
        public final double refunds;
        public final double dueAdjusted;

        SalesSummary(double st, double sd, double r, double da) {
            netTotal = st;
            netDue = sd;
            refunds = r;
            dueAdjusted = da;
        }

        public boolean hasDeduction() {
            // Either a positive refund total or a positive due adjustment counts. Zero or negative
            // values in both mean there is nothing to show.
            return refunds > 0.0 || dueAdjusted > 0.0;
        }
    }

    /** Reads the sales summary figures; all zero when the report is null. */
    public static SalesSummary salesSummary(JSONObject report) {
        if (report == null) {
            // A null report yields an all-zero summary, so callers can read the fields and
            // hasDeduction without a null check.
            return new SalesSummary(0, 0, 0, 0);
        }
        return new SalesSummary(
                report.optDouble("sum_total", 0),
                report.optDouble("sum_due", 0),
                report.optDouble("sum_refunds", 0),
                report.optDouble("sum_due_adjusted", 0));
    }

    /** Report sales total, refunds deducted and sale count. */
    public static final class ReportSales {
        public final double netTotal;
        public final double refundsDeducted;
        public final int count;

        ReportSales(double t, double rd, int c) {
            netTotal = t;
            refundsDeducted = rd;
            count = c;
        }

        public boolean hasDeduction() {
            return refundsDeducted > 0.0;
        }
    }

    public static ReportSales reportSales(JSONObject report) {
        if (report == null) {
            return new ReportSales(0, 0, 0);
        }
        return new ReportSales(
                report.optDouble("total", 0),
                report.optDouble("refunds_deducted", 0),
                report.optInt("count", 0));
    }

    /* ── display formatters: (labels, money strings) -> line ── */

    /**
     * Parenthesized subline: either half alone, the joiner only when both
     * halves are present, empty when neither applies.
     */
    public static String ledgerSubline(String oSale, String netSub, String oRet, String retSub,
                                       double sale, double ret) {
        StringBuilder sb = new StringBuilder();
        // A non-positive amount drops its half. A sale of 10 with a return of 0 gives "(label:
        // net)", both positive gives the two halves joined by a middle dot, and neither gives an
        // empty string without parentheses.
        if (sale > 0) sb.append(oSale).append(": ").append(netSub);
        if (ret > 0) {
            if (sb.length() > 0) sb.append(" \u00B7 ");
            sb.append(oRet).append(": ").append(retSub);
        }
        return sb.length() == 0 ? "" : "(" + sb.toString() + ")";
    }

    /**
     * Deduction line: empty when nothing was deducted, otherwise
     * "label: formatted" without parentheses.
     */
    public static String deductedLine(String label, String formatted, double amount) {
        return amount <= 0 ? "" : label + ": " + formatted;
    }
}
