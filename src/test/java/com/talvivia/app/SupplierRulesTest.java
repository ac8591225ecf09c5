/*
 * Unit tests pinning down the rules behind supplier, purchase order, quotation and wallet screens:
 * V351Logic's rounding, quote totals, status checks and receive and top-up limits; V351Lines'
 * turning of editable rows into JSON with a running total; DocPdf's document models; and how
 * WarrantyGate and Prefs read and keep the warranty switch. The json, jsonArray, priceLine and ctx
 * helpers come from AppTestBase.
 */
package com.talvivia.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The money, status and line rules that the supplier, PO, quotation and wallet jobs rest on. */
public class SupplierRulesTest extends AppTestBase {

    @Test
    public void quoteTotalRoundsOnceAndIgnoresNegativesAndJunk() throws Exception {
        // A half cent rounds away from zero: 12.345 gives 12.35, and -1.499 gives -1.5.
        assertEquals(12.35, V351Logic.round2(12.345), 0);
        assertEquals(-1.5, V351Logic.round2(-1.499), 0);
        // Line b (qty -1) and line c (price -5) are dropped, and so are the bare string and the
        // object with no numbers, leaving a at 2 × 3.499 = 6.998 plus d and e.
        JSONArray items = jsonArray(priceLine("a", 2, 3.499), priceLine("b", -1, 100), priceLine("c", 3, -5),
                "not an object", json("name", "no numbers"), priceLine("d", 1, 0.004), priceLine("e", 1, 0.004));
        // 6.998 + 0.004 + 0.004 = 7.006 → 7.01: the sum is rounded, not each line (which would give 7.0).
        assertEquals(7.01, V351Logic.quoteTotal(items), 0);
        // A null array totals 0 instead of throwing.
        assertEquals(0, V351Logic.quoteTotal(null), 0);
        // 3 × 0.1 in doubles is 0.30000000000000004; the final rounding brings it back to 0.3.
        assertEquals(0.3, V351Logic.quoteTotal(jsonArray(priceLine("x", 3, 0.1))), 0);
    }

    @Test
    public void quoteStatusesAndReceiveAndTopupLimits() {
        // Statuses match exactly, so "Sent" fails, and "draft" is not a stored quote status.
        for (String s : new String[]{"sent", "accepted", "expired", "cancelled"}) assertTrue(s, V351Logic.validQuoteStatus(s));
        for (String s : new String[]{"draft", "Sent", "converted", "", null}) assertFalse(s, V351Logic.validQuoteStatus(s));
        // "draft" may still be converted, while expired and cancelled quotes may not.
        for (String s : new String[]{"draft", "sent", "accepted"}) assertTrue(s, V351Logic.convertibleQuoteStatus(s));
        for (String s : new String[]{"expired", "cancelled", "", null}) assertFalse(s, V351Logic.convertibleQuoteStatus(s));
        assertTrue(V351Logic.validReceive(10, 10));
        // A float-sized overshoot above the ordered 10 is tolerated, but a hundredth (10.01) is
        // not.
        assertTrue(V351Logic.validReceive(10.0000000001, 10));
        assertTrue(V351Logic.validReceive(0, 0));
        assertFalse(V351Logic.validReceive(10.01, 10));
        assertFalse(V351Logic.validReceive(-1, 10));
        // Any positive top-up passes; zero and negatives are refused.
        assertTrue(V351Logic.validTopup(0.01));
        assertFalse(V351Logic.validTopup(0));
        assertFalse(V351Logic.validTopup(-5));
    }

    @Test
    public void linesSendOnlyNamedRowsAndTotalThem() throws Exception {
        // A Robolectric activity supplies a real context for the row views.
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout box = new LinearLayout(act);
        TextView total = new TextView(act);
        V351Lines lines = new V351Lines(act, box, total, false);
        lines.addRow(json("product_id", 7, "name", "Rice", "qty", 2, "price", 60));
        // A negative product_id marks an unsaved item; the name is trimmed and qty defaults to 1.
        lines.addRow(json("product_id", -3, "name", " Offline item ", "price", 10));
        // A blank row has no name, so toJson leaves it out and only 3 of the 4 rows are sent.
        lines.addRow();
        lines.addRow(json("name", "Junk"));
        assertEquals(4, box.getChildCount());
        // The fourth row: qty and price typed as text the parser cannot read.
        LinearLayout nums = (LinearLayout) ((LinearLayout) box.getChildAt(3)).getChildAt(1);
        ((TextView) nums.getChildAt(0)).setText("two");
        ((TextView) nums.getChildAt(1)).setText("abc");
        JSONArray out = lines.toJson();
        assertEquals(3, out.length());
        // rowCount counts the sent rows, not the 4 views in box.
        assertEquals(3, lines.rowCount());
        assertEquals(7, out.getJSONObject(0).getLong("product_id"));
        assertFalse("temp ids are not sent", out.getJSONObject(1).has("product_id"));
        assertEquals("Offline item", out.getJSONObject(1).getString("name"));
        assertEquals(1, out.getJSONObject(1).getDouble("qty"), 0);
        // The fourth row, "Junk", has unreadable qty text, which becomes 0.
        assertEquals(0, out.getJSONObject(2).getDouble("qty"), 0);
        // 2 × 60 + 1 × 10 + 0 × anything = 130.
        assertEquals(130, lines.total(), 0);
        assertEquals("v351_lines_total" + Ui.money(130), total.getText().toString());
        // ✕ on the first row drops it from the lines and the total.
        ((LinearLayout) box.getChildAt(0)).getChildAt(2).performClick();
        // Removing Rice leaves Offline item at 1 × 10 and Junk at 0, so the total is 10.
        assertEquals(2, lines.rowCount());
        assertEquals("v351_lines_total" + Ui.money(10), total.getText().toString());
    }

    @Test
    public void documentModelsNumberAndTotalTheirLines() throws Exception {
        JSONArray lines = jsonArray(priceLine("Rice", 3, 60.125), priceLine("Oil", 1, 150));
        // The first line's amount 3 × 60.125 = 180.375 shows as 180.38, and the last argument,
        // 330, is the printed total.
        JSONObject po = DocPdf.docForPurchaseOrder(ctx, json("id", 42, "supplier_name", "Rahim"), lines, 330.38, 330);
        assertEquals("42", po.getString("docNo"));
        assertEquals("talvivia-po-42.pdf", po.getString("fileName"));
        assertEquals("po_supplier: Rahim", po.getJSONArray("meta").getString(0));
        assertEquals("Rice × 3 @ " + Ui.money(60.125), po.getJSONArray("rows").getJSONObject(0).getString("left"));
        assertEquals(Ui.money(180.38), po.getJSONArray("rows").getJSONObject(0).getString("right"));
        assertEquals("rc_total " + Ui.money(330), po.getString("total"));
        JSONObject q = DocPdf.docForQuotation(ctx, json("id", 5, "quote_no", "QT/0001",
                "customer_name", "null", "valid_until", "2030-01-31"), null, 0, 0);
        assertEquals("QT/0001", q.getString("docNo"));
        // The slash in the quote number becomes an underscore in the file name.
        assertEquals("talvivia-quotation-QT_0001.pdf", q.getString("fileName"));
        assertEquals(1, q.getJSONArray("meta").length());
        assertEquals(0, q.getJSONArray("rows").length());
    }

    @Test
    public void warrantySwitchReadsEveryShapeAndKeepsTheSavedOneWhenAbsent() throws Exception {
        // true, any nonzero number, "1" and a padded, any-case "true" all switch warranties on.
        for (Object on : new Object[]{true, 1, 2.5, "1", " TRUE "})
            assertEquals(String.valueOf(on), Boolean.TRUE, WarrantyGate.extract(json("warranty_enabled", on)));
        for (Object off : new Object[]{false, 0, "0", "false"})
            assertEquals(String.valueOf(off), Boolean.FALSE, WarrantyGate.extract(json("warranty_enabled", off)));
        // JSON null, unrecognised words and empty text give null, meaning the payload does not
        // say.
        for (Object none : new Object[]{JSONObject.NULL, "yes", ""}) assertNull(WarrantyGate.extract(json("warranty_enabled", none)));
        assertNull(WarrantyGate.extract(json("sales_system", "each")));
        assertNull(WarrantyGate.extract(null));
        // The warranties tile and screen follow the saved switch: a payload without it keeps it on.
        Prefs.noteWarrantySettings(ctx, json("warranty_enabled", "1"));
        // This payload lacks the key, so the switch saved by the call before stays on.
        Prefs.noteWarrantySettings(ctx, json("sales_system", "each"));
        assertTrue(Prefs.isWarrantyEnabled(ctx));
        Prefs.noteWarrantySettings(ctx, json("warranty_enabled", 0));
        assertFalse(Prefs.isWarrantyEnabled(ctx));
    }
}
