/*
 * Packs parked sales into one string and back: items become field lists joined by FIELD_SEP, and a
 * sale is its timestamp plus items joined by ITEM_SEP. Sales in turn are joined by SALE_SEP into
 * the stored list. Free-text fields go through b64e/b64d so no separator can appear inside them.
 * addSale and removeSale edit the list string, while listSales/decodeSale read it back. The
 * summary helpers total quantity and value for a decoded item list.
 */
package com.talvivia.app;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * "Park" a sale so the till can start another customer, then bring it back later.
 * Multiple parked sales at once, each packed into one compact string.
 *
 * Text fields are encoded with a small, self-contained url-safe base64 codec
 * (A-Z a-z 0-9 - _) so they never contain the control-character separators.
 */
public final class HeldSales {

    private HeldSales() {}

    public static final class HeldSale {
        public long ts;
        public List<PosCart.Item> items = new ArrayList<>();
    }

    /**
     * Index order defines the encoding: 0-25 upper case, 26-51 lower case, 52-61 digits, then '-'
     * and '_'.
     */
    private static final String B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    // Control-character separators that can't collide with real text (ASCII unit/group/record
    // separators, 0x1F/0x1D/0x1E).
    private static final char ITEM_SEP  = '\u001F'; // between items inside one sale, and the first segment is the timestamp
    private static final char SALE_SEP  = '\u001D'; // between one sale entry and the next in the list value
    private static final char FIELD_SEP = '\u001E'; // between fields inside one item

    /**
     * Example: "Hi" is bytes 0x48 0x69, triple 0x486900, giving indices 18, 6, 36 and then
     * padding: "SGk=". Null encodes like the empty string, which gives "".
     */
    public static String b64e(String s) {
        if (s == null) s = "";
        byte[] raw = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder((raw.length + 2) / 3 * 4);
        for (int i = 0; i < raw.length; i += 3) {
            int b0 = raw[i] & 0xFF;
            int b1 = i + 1 < raw.length ? raw[i + 1] & 0xFF : 0;
            int b2 = i + 2 < raw.length ? raw[i + 2] & 0xFF : 0;
            int triple = (b0 << 16) | (b1 << 8) | b2;
            out.append(B64.charAt((triple >> 18) & 63));
            out.append(B64.charAt((triple >> 12) & 63));
            // A missing third byte gives one '=' and a missing second byte gives two. Every 3
            // input bytes become 4 output characters.
            out.append(i + 1 < raw.length ? B64.charAt((triple >> 6) & 63) : '=');
            out.append(i + 2 < raw.length ? B64.charAt(triple & 63) : '=');
        }
        return out.toString();
    }

    public static String b64d(String s) {
        if (s == null || s.isEmpty()) return "";
        int[] rev = new int[128];
        java.util.Arrays.fill(rev, -1);
        // Reverse lookup covers only ASCII. Characters outside the alphabet are skipped below, and
        // '=' ends decoding.
        for (int i = 0; i < B64.length(); i++) rev[B64.charAt(i)] = i;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buf = 0, bits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') break;
            if (c >= rev.length || rev[c] < 0) continue;
            // buf keeps only what fits in an int. Each write reads just the top 8 of the remaining
            // bits, so higher bits lost from the int do not change the output.
            buf = (buf << 6) | rev[c];
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                // Example "SGk=": S,G give 12 bits and write 72 ('H'); k brings 10 bits and writes
                // 105 ('i'); then '=' stops.
                out.write((buf >> bits) & 0xFF);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ===== ONE ITEM =====

    private static String encItem(PosCart.Item it) {
        // Text fields are base64'd so a real separator/control char can never appear inside them.
        // Field order is fixed: manual|key|productId|variantId|name|variantName|price|qty|stock|open
        String[] f = {
                it.manual ? "1" : "0",
                b64e(it.key),
                String.valueOf(it.productId),
                String.valueOf(it.variantId),
                b64e(it.name),
                b64e(it.variantName),
                String.valueOf(it.price),
                String.valueOf(it.qty),
                String.valueOf(it.stock),
                it.open ? "1" : "0",
                // Appended fields; decItem treats them as optional by position.
                String.valueOf(it.defaultWarranty),
                String.valueOf(it.warranty),
                String.valueOf(it.splitPart),
                b64e(it.note),
        };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < f.length; i++) {
            if (i > 0) sb.append(FIELD_SEP);
            sb.append(f[i]);
        }
        return sb.toString();
    }

    private static PosCart.Item decItem(String line) {
        if (line == null || line.isEmpty()) return null;
        // A limit of -1 keeps trailing empty fields, so an empty note or name still holds its
        // position.
        String[] f = line.split(String.valueOf(FIELD_SEP), -1);
        // Fewer than the ten fixed fields means the line is malformed; decodeSale then drops the
        // item.
        if (f.length < 10) return null;
        try {
            PosCart.Item it = new PosCart.Item();
            it.manual = "1".equals(f[0]);
            it.key = b64d(f[1]);
            it.productId = Long.parseLong(f[2]);
            it.variantId = Long.parseLong(f[3]);
            it.name = b64d(f[4]);
            it.variantName = b64d(f[5]);
            it.price = Double.parseDouble(f[6]);
            it.qty = Double.parseDouble(f[7]);
            it.stock = Double.parseDouble(f[8]);
            it.open = "1".equals(f[9]);
            // Fields past the tenth are optional and fall back to defaults when absent.
            it.defaultWarranty = f.length > 10 ? Integer.parseInt(f[10]) : 0;
            // An absent warranty falls back to the defaultWarranty just read, not to 0.
            it.warranty = f.length > 11 ? Integer.parseInt(f[11]) : it.defaultWarranty;
            it.splitPart = f.length > 12 ? Integer.parseInt(f[12]) : 0;
            it.note = f.length > 13 ? b64d(f[13]) : "";
            // A zero or negative quantity is forced to 1, so a restored line always has a positive
            // quantity.
            if (it.qty <= 0) it.qty = 1;
            return it;
        } catch (Throwable t) {
            // Any parse failure, such as a non-numeric id or price, discards only this item.
            return null;
        }
    }

    // ===== ONE SALE (timestamp + items) =====

    /** Pack one parked sale (its timestamp + just the line items it holds) into one string. */
    public static String encodeSale(long ts, List<PosCart.Item> items) {
        StringBuilder sb = new StringBuilder();
        // Example: ts 1000 with two items gives "1000" ITEM_SEP item1 ITEM_SEP item2; with no
        // items it is just "1000".
        sb.append(ts);
        if (items != null) {
            for (PosCart.Item it : items) {
                sb.append(ITEM_SEP).append(encItem(it));
            }
        }
        return sb.toString();
    }

    /** Reverse of {@link #encodeSale}; malformed items are skipped. */
    public static HeldSale decodeSale(String packed) {
        HeldSale hs = new HeldSale();
        // Null or empty input gives ts 0 and no items rather than null.
        if (packed == null || packed.isEmpty()) return hs;
        String[] segs = packed.split(String.valueOf(ITEM_SEP), -1);
        // An unparseable timestamp becomes 0 and does not stop the items from being read.
        try { hs.ts = Long.parseLong(segs[0]); } catch (Throwable t) { hs.ts = 0; }
        for (int i = 1; i < segs.length; i++) {
            PosCart.Item it = decItem(segs[i]);
            if (it != null) hs.items.add(it);
        }
        return hs;
    }

    // ===== THE SAVED LIST (many parked sales at once) =====

    /** Every parked sale, as its own packed string, in the order they were parked (oldest first). */
    public static List<String> listSales(String packedList) {
        List<String> out = new ArrayList<>();
        if (packedList == null || packedList.isEmpty()) return out;
        for (String seg : packedList.split(String.valueOf(SALE_SEP), -1)) {
            // Empty segments, for example from doubled separators, are dropped, so list indexes
            // count only real sales.
            if (!seg.isEmpty()) out.add(seg);
        }
        return out;
    }

    public static String addSale(String packedList, String newSale) {
        // An empty sale is never appended; the list comes back as it was, with null turned into
        // "".
        if (newSale == null || newSale.isEmpty()) return packedList == null ? "" : packedList;
        if (packedList == null || packedList.isEmpty()) return newSale;
        // Appending keeps the list oldest first, which is the order listSales and removeSale's
        // index rely on.
        return packedList + SALE_SEP + newSale;
    }

    public static String removeSale(String packedList, int index) {
        List<String> all = listSales(packedList);
        // An out-of-range index leaves the list unchanged.
        if (index < 0 || index >= all.size()) return packedList == null ? "" : packedList;
        all.remove(index);
        // Rebuilt from listSales, so removing also drops any empty segments. Example: "a␝b␝c" with
        // index 1 gives "a␝c".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < all.size(); i++) {
            if (i > 0) sb.append(SALE_SEP);
            sb.append(all.get(i));
        }
        return sb.toString();
    }

    // ===== SUMMARY =====

    /** Total quantity across a parked sale's lines. */
    public static double itemQty(List<PosCart.Item> items) {
        double q = 0;
        if (items != null) for (PosCart.Item it : items) q += it.qty;
        return CartEdit.round2(q);
    }

    /** Total value (price x qty summed) across a parked sale's lines, rounded to 2dp. */
    public static double itemTotal(List<PosCart.Item> items) {
        double t = 0;
        if (items != null) for (PosCart.Item it : items) t += it.price * it.qty;
        // Rounded only once, after summing. Example: 2.5×3 + 1.1×2 adds up to about 9.7000000001,
        // which becomes 970/100 = 9.7.
        return Math.round(t * 100.0) / 100.0;
    }
}
