/*
 * Calls the stock, expiry, recipe and barcode logic directly with small JSON rows and plain
 * values, fixing the rules the product screens rely on without any screen in between. The stock
 * helper builds a row holding just a stock value and a low-stock threshold.
 */
package com.talvivia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the product and stock jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProductRulesTest {
    private static JSONObject stock(Object s, double threshold) throws Exception {
        return new JSONObject().put("stock", s).put("low_stock_threshold", threshold);
    }

    @Test
    public void stockTextBlankMeansUntrackedAndNeverZero() throws Exception {
        assertTrue(StockLogic.isValidStockText(""));
        assertTrue(StockLogic.isValidStockText("2,000"));
        assertFalse(StockLogic.isValidStockText("-1"));
        assertFalse(StockLogic.isValidStockText("abc"));
        // Whitespace-only text becomes JSON null, meaning untracked. Grouped digits parse as a
        // number, and a negative entry is lifted to 0.
        assertEquals(JSONObject.NULL, StockLogic.payloadStock("  "));
        assertEquals(2000.0, StockLogic.payloadStock("2,000"));
        assertEquals(0.0, StockLogic.payloadStock("-3"));
        JSONObject row = new JSONObject();
        StockLogic.putStockFromRow(row, new JSONObject().put("stock", JSONObject.NULL));
        assertTrue(row.isNull("stock"));
        // A tracked zero stays 0 and is not turned into null.
        StockLogic.putStockFromRow(row, stock(0, 0));
        assertEquals(0.0, row.getDouble("stock"), 0);
    }

    @Test
    public void lowStockOnlyForTrackedAtOrUnderThreshold() throws Exception {
        assertFalse(StockLogic.isLowStock(stock(JSONObject.NULL, 5)));
        // The threshold is inclusive: 5 against 5 is low, 6 is not. A row with no threshold and
        // stock 0 still counts as low.
        assertTrue(StockLogic.isLowStock(stock(5, 5)));
        assertFalse(StockLogic.isLowStock(stock(6, 5)));
        assertTrue(StockLogic.isLowStock(new JSONObject().put("stock", 0)));
        // Untracked stock has no cap, so capOrMax gives Double.MAX_VALUE; a row without stock
        // displays a dash.
        assertEquals(Double.MAX_VALUE, StockLogic.capOrMax(stock(JSONObject.NULL, 0)), 0);
        assertEquals("—", StockLogic.displayOrDash(new JSONObject(), "0"));
        assertEquals("0", StockLogic.displayOrDash(stock(0, 0), "0"));
    }

    @Test
    public void variantStocksSumOnlyTrackedOnes() throws Exception {
        JSONArray vs = new JSONArray().put(stock(5, 0)).put(stock(JSONObject.NULL, 0)).put(stock(3, 0));
        // 5 + 3 = 8, with the null middle variant skipped; an all-untracked or empty list gives
        // null.
        assertEquals(8.0, StockLogic.sumVariantStocks(vs), 0);
        assertNull(StockLogic.sumVariantStocks(new JSONArray().put(stock(JSONObject.NULL, 0))));
        assertNull(StockLogic.sumVariantStocks(new JSONArray()));
        // With variants the product's own stock is ignored; without, it is the stock.
        assertEquals(8.0, StockLogic.localProductStock(stock(99, 0), vs), 0);
        assertEquals(99.0, StockLogic.localProductStock(stock(99, 0), new JSONArray()), 0);
        assertNull(StockLogic.localProductStock(stock(JSONObject.NULL, 0), null));
    }

    @Test
    public void expiryDatesAreCheckedAsRealDays() {
        // Dates must be real days in zero-padded yyyy-MM-dd. 2024 has 29 February while 2023 does
        // not, April has no 31st, and a one-digit month fails.
        assertTrue(ExpiryUtil.isValid("2024-02-29"));
        assertFalse(ExpiryUtil.isValid("2023-02-29"));
        assertFalse(ExpiryUtil.isValid("2024-04-31"));
        assertFalse(ExpiryUtil.isValid("2024-4-01"));
        assertFalse(ExpiryUtil.isValid(""));
        assertFalse(ExpiryUtil.isValid(null));
    }

    @Test
    public void expiredAndExpiringWindows() {
        String today = "2025-01-10";
        // Expired means strictly before today; blank or malformed dates are never expired.
        assertTrue(ExpiryUtil.isExpired("2025-01-09", today));
        assertFalse(ExpiryUtil.isExpired("2025-01-10", today));
        assertFalse(ExpiryUtil.isExpired("", today));
        assertFalse(ExpiryUtil.isExpired("junk-date", today));
        // The window runs from today through today plus the days, with both ends inclusive. For 10
        // January + 7, the 17th is in and the 18th is out. A past date and a negative window hold
        // nothing, and 30 December + 5 reaches 4 January.
        assertTrue(ExpiryUtil.isExpiringSoon("2025-01-10", 0, today));
        assertTrue(ExpiryUtil.isExpiringSoon("2025-01-17", 7, today));
        assertFalse(ExpiryUtil.isExpiringSoon("2025-01-18", 7, today));
        assertFalse(ExpiryUtil.isExpiringSoon("2025-01-09", 7, today));
        assertFalse(ExpiryUtil.isExpiringSoon("2025-01-10", -1, today));
        // The window crosses a year end.
        assertTrue(ExpiryUtil.isExpiringSoon("2026-01-02", 5, "2025-12-30"));
    }

    @Test
    public void recipeDraftErrorsInLineOrder() {
        // No lines at all is OK. An ingredient id of 0 counts as no ingredient, and the product
        // itself is refused. A product id of 0, not yet saved, skips that self check.
        assertEquals(RecipeLogic.OK, RecipeLogic.validate(9, null, null));
        assertEquals(RecipeLogic.OK, RecipeLogic.validate(9, new long[]{1, 2}, new double[]{0.5, 1}));
        assertEquals(RecipeLogic.ERR_NO_INGREDIENT, RecipeLogic.validate(9, new long[]{0}, new double[]{1}));
        assertEquals(RecipeLogic.ERR_SELF, RecipeLogic.validate(9, new long[]{9}, new double[]{1}));
        assertEquals(RecipeLogic.OK, RecipeLogic.validate(0, new long[]{9}, new double[]{1}));
        // A zero, NaN or missing quantity, as when there are fewer quantities than ingredients,
        // gives ERR_QTY. Ingredient 1 repeated at the first and third place gives ERR_DUPLICATE.
        assertEquals(RecipeLogic.ERR_QTY, RecipeLogic.validate(9, new long[]{1}, new double[]{0}));
        assertEquals(RecipeLogic.ERR_QTY, RecipeLogic.validate(9, new long[]{1, 2}, new double[]{1}));
        assertEquals(RecipeLogic.ERR_QTY, RecipeLogic.validate(9, new long[]{1}, new double[]{Double.NaN}));
        assertEquals(RecipeLogic.ERR_DUPLICATE, RecipeLogic.validate(9, new long[]{1, 2, 1}, new double[]{1, 1, 1}));
    }

    @Test
    public void generatedBarcodesCarryAValidEan13CheckDigit() {
        // Repeats the check over fifty separately generated codes.
        for (int n = 0; n < 50; n++) {
            String code = ProductEditActivity.generateEan13();
            assertTrue(code, code.matches("\\d{13}"));
            int sum = 0;
            // EAN-13 weights the digits 1, 3, 1, 3 from the left; a valid code's weighted sum is a
            // multiple of 10.
            for (int i = 0; i < 13; i++) sum += (code.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
            assertEquals(code, 0, sum % 10);
        }
    }
}
