/*
 * Checks the pure money and report helpers with fixed inputs and exact expected outputs: note
 * counting for the cash counter, the distribution ledger's payable and closing figures, and the
 * report's date-range, period-key and low-stock helpers. Each test calls static methods directly
 * and shares only the JSON builders from the base class.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The rules the money jobs rest on: the cash counter's note count, the distribution ledger, the report lines. */
public class MoneyRulesTest extends AppTestBase {

    @Test
    public void denominationTotals() {
        // Negative counts add nothing, so {-4, 1} yields 500. Entries past the ninth are ignored,
        // so 22 matches 20.
        assertEquals(2300, V351Logic.denomTotal(new int[]{2, 0, 3}));
        assertEquals(1688, V351Logic.denomTotal(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1}));
        assertEquals(500, V351Logic.denomTotal(new int[]{-4, 1}));
        assertEquals(1688, V351Logic.denomTotal(new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 7, 7}));
        assertEquals(0, V351Logic.denomTotal(null));
        // Three million notes give three billion, beyond int range, so the total must come back as
        // a long.
        assertEquals(3_000_000_000L, V351Logic.denomTotal(new int[]{3_000_000}));
        assertEquals(9, V351Logic.DENOMS.length);
        for (int i = 1; i < V351Logic.DENOMS.length; i++) assertTrue(V351Logic.DENOMS[i] < V351Logic.DENOMS[i - 1]);
    }

    @Test
    public void distributionLedger() {
        DistributionLedger.Ledger l = DistributionLedger.compute(500, 300, 50, 100);
        assertEquals(500, l.opening, 0);
        assertEquals(300, l.sales, 0);
        // Total payable is opening plus sales (500 + 300). Closing then subtracts expenses and
        // deposits: 800 − 50 − 100 = 650.
        assertEquals(800, l.totalPayable, 0);
        assertEquals(50, l.expenses, 0);
        assertEquals(100, l.deposits, 0);
        assertEquals(650, l.closing, 0);
        // Closing is not clamped and can go negative.
        assertEquals(-60, DistributionLedger.compute(0, 0, 60, 0).closing, 0);
        assertEquals(0, DistributionLedger.compute(150, 0, 0, 150).closing, 0);
    }

    @Test
    public void reportRangeAndPeriodLabels() {
        assertEquals("2024-01-05 → 2024-02-10", ReportLines.formatRange("2024-01-05", "2024-02-10", false));
        assertEquals("২০২৪-০১-০৫ → ২০২৪-০২-১০", ReportLines.formatRange("2024-01-05", "2024-02-10", true));
        assertEquals("report_period_month", ReportLines.periodLabelKey("month"));
        assertEquals("report_period_all", ReportLines.periodLabelKey("all"));
        assertEquals("report_period_today", ReportLines.periodLabelKey("today"));
        // Any unrecognised period falls back to the today key.
        assertEquals("report_period_today", ReportLines.periodLabelKey("custom"));
        assertTrue(ReportLines.isValidRange("2024-01-05", "2024-02-10"));
        assertTrue(ReportLines.isValidRange("2024-02-29", "2024-02-29"));
        assertFalse(ReportLines.isValidRange("2024-02-10", "2024-01-05"));
        // A range is rejected when reversed, when it holds an impossible date such as 29 February
        // 2023, when unpadded, or when an end is null.
        assertFalse(ReportLines.isValidRange("2023-02-29", "2023-03-01"));
        assertFalse(ReportLines.isValidRange("2024-2-01", "2024-03-01"));
        assertFalse(ReportLines.isValidRange(null, "2024-03-01"));
    }

    @Test
    public void lowStockShownAndHidden() throws Exception {
        JSONArray low = jsonArray(json("name", "Rice"), "junk", json("name", "Oil"));
        JSONObject report = json("low_stock", low, "low_stock_count", 7);
        List<JSONObject> shown = ReportLines.lowStockShown(report);
        assertEquals(2, shown.size());
        assertEquals("Oil", shown.get(1).getString("name"));
        // Hidden is the stated count minus the array length, junk included: 7 − 3 = 4. Shown skips
        // the non-object entry.
        assertEquals(4, ReportLines.lowStockHidden(report));
        // 2 − 3 gives 0, and a missing count also gives 0.
        assertEquals(0, ReportLines.lowStockHidden(report.put("low_stock_count", 2)));
        report.remove("low_stock_count");
        assertEquals(0, ReportLines.lowStockHidden(report));
        assertEquals(5, ReportLines.lowStockHidden(json("low_stock_count", 5)));
        assertTrue(ReportLines.lowStockShown(null).isEmpty());
        assertEquals(0, ReportLines.lowStockHidden(null));
    }
}
